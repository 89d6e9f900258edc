var b=2;

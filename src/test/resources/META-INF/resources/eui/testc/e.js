var testc = "eui";

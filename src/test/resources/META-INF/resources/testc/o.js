var testc = "plain-o";

var testc = "over";

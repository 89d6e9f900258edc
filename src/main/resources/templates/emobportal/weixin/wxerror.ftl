<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>eweb</title>
</head>
<body>
<p id="errormsg">${errorMsg!?html}</p>
</body>
</html>

<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>eweb</title>
</head>
<body>
<h1>eweb</h1>
<p><a href="../welcome.do">welcome.do</a></p>
</body>
</html>

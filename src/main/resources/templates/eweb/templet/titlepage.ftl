<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!?html}</title>
</head>
<body>
<h1 id="title">${title!?html}</h1>
<iframe id="content" src="${url!?html}" style="width:100%;height:90%;border:0"></iframe>
</body>
</html>

<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${title!?html}</title>
</head>
<body>
<#if showcrums == "true"><div id="crums">${title!?html}</div></#if>
<h1>${title!?html}</h1>
<ul id="icons">
<#list 0..<data.length() as i>
	<li>${data.getJSONObject(i).optString("caption")?html}</li>
</#list>
</ul>
</body>
</html>

<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>eweb</title>
</head>
<body>
<#if logo?has_content><img id="logo" src="${logo}" alt="logo"></#if>
<ul id="navigators"></ul>
<script>var navigators = "${navigators!}";</script>
${rootjs!}
</body>
</html>

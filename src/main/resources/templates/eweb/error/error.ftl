<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>${errorCaption!?html}</title>
</head>
<body>
<img src="${errorIcon!}" alt="">
<h1>${errorCaption!?html}</h1>
<p id="errortext">${PageFuncs.getErrorMessage2Html(errorText!)}</p>
<#if errorDetail?has_content>
<button onclick="var d = document.getElementById('detail'); d.textContent = errorDetail; d.style.display = 'block';">${errorCaption!?html}</button>
<pre id="detail" style="display:none"></pre>
<script>var errorDetail = "${errorDetail}";</script>
</#if>
<p id="useragent">${userAgent!?html}</p>
</body>
</html>

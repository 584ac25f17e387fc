<html>
<body>
<p>${to!}</p>
<p>${body!}</p>
</body>
</html>

<html>
<body>
${body!}
</body>
</html>

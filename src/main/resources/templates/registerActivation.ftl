<html>
<body>
<p>${to!}</p>
<p>Para ativar o seu cadastro, acesse: <a href="${url}">${url}</a></p>
</body>
</html>

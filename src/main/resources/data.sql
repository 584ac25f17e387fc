-- Papeis dos membros (nomes de MemberAuthority), procurados por nome no cadastro; executado na
-- inicializacao, depois das tabelas. Nao duplica os que ja existem.
INSERT INTO authority (name) VALUES ('ROLE_ADMIN'), ('ROLE_OPERATOR'), ('ROLE_USER') ON CONFLICT (name) DO NOTHING

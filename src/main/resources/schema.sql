-- Objetos que nenhuma entidade cria; executado na inicializacao, depois das tabelas.
-- count_devices: aberturas de uma conta no periodo, agrupadas por sistema operacional, navegador e
-- tipo de dispositivo (do agente de usuario); a linha n traz o n-esimo de cada grupo, do mais frequente.
CREATE OR REPLACE FUNCTION count_devices(account bigint, start_date timestamp, end_date timestamp)
RETURNS TABLE (so_count bigint, so varchar, browser_count bigint, browser varchar, device_count bigint, device varchar) AS $$
    WITH openings AS (
        SELECT u.osfamily, u.uafamily, u.typename
          FROM tracking t
          JOIN safermessage m ON m.id = t.safermessage_id
          JOIN useragent u ON u.id = t.agent_id
         WHERE m.account_id = $1 AND m.enable AND t.notificationdate BETWEEN $2 AND $3
    ),
    os_rank AS (SELECT count(*) AS total, osfamily AS name, row_number() OVER (ORDER BY count(*) DESC, osfamily) AS pos
                  FROM openings GROUP BY osfamily),
    browser_rank AS (SELECT count(*) AS total, uafamily AS name, row_number() OVER (ORDER BY count(*) DESC, uafamily) AS pos
                       FROM openings GROUP BY uafamily),
    device_rank AS (SELECT count(*) AS total, typename AS name, row_number() OVER (ORDER BY count(*) DESC, typename) AS pos
                      FROM openings GROUP BY typename)
    SELECT o.total, o.name, b.total, b.name, d.total, d.name
      FROM os_rank o
      FULL JOIN browser_rank b ON b.pos = o.pos
      FULL JOIN device_rank d ON d.pos = coalesce(o.pos, b.pos)
     ORDER BY coalesce(o.pos, b.pos, d.pos)
$$ LANGUAGE sql STABLE;

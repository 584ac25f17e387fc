#!/bin/bash
# Inicia os substitutos locais (API Mailgun, carimbo do tempo, SMTP) e o servico.
# Argumentos extras vao para a JVM do servico, ex.: ./start.sh -Dspring.profiles.active=emailseguro
set -e
cd "$(dirname "$0")"
psql -h 127.0.0.1 -U postgres -tAc "select 1 from pg_database where datname = 'safersend'" | grep -q 1 \
    || psql -h 127.0.0.1 -U postgres -c "create database safersend"
mkdir -p var/files
mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" standin.StandIns &
trap 'kill $!' EXIT
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.util=ALL-UNNAMED "$@" \
    -cp "$CP" br.com.talbenex.safersend.Application

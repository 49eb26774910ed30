#!/usr/bin/env bash
# Starts the stand-ins for the outside services (language model 18080, object store 18081,
# dictation 18082), puts the blank logo the drawings are watermarked with into the bucket, and
# then starts the program pointed at them. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."

mysql -uroot -e "CREATE DATABASE IF NOT EXISTS calletix CHARACTER SET utf8mb4"
mysql -uroot calletix < 001_dal/src/main/resources/schema.sql
mkdir -p /data/app/temp/convert
mvn -B -q install -DskipTests
mvn -B -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

java -cp "stubs/target/stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" com.calletix.stubs.Stubs &
trap 'kill $!' EXIT
until curl -s -o /dev/null http://127.0.0.1:18081/; do sleep 0.2; done
curl -s -X PUT --data-binary @stubs/src/main/resources/logo.jpg http://127.0.0.1:18081/chatgpt008/draw/logo.jpg

cd 003_service && mvn -B -q spring-boot:run -Dspring-boot.run.arguments="\
--openai.url.chat=http://127.0.0.1:18080/v1/chat/completions \
--openai.url.draw=http://127.0.0.1:18080/v1/images/generations \
--oss.endpoint=http://127.0.0.1:18081 \
--xunfei.url=http://127.0.0.1:18082/v2/iat"

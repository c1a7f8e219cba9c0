#!/usr/bin/env bash
# The start: fetches and starts a real Zipkin server (port 9411), runs the example Dubbo
# application traced by this plug-in with the words given, prints Zipkin's traces, stops Zipkin.
set -e
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
mvn -B -q dependency:copy -Dartifact=io.zipkin:zipkin-server:2.24.0:jar:exec -DoutputDirectory=target
java -jar target/zipkin-server-2.24.0-exec.jar > target/zipkin.log 2>&1 &
zipkin=$!
trap 'kill $zipkin' EXIT
for i in $(seq 60); do
    curl -sf http://localhost:9411/health > /dev/null && break
    sleep 1
done
java --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED \
    -cp "target/classes:target/test-classes:$(cat target/cp.txt)" com.evsatia.zipkin.example.ExampleMain "$@" 2> target/example.log
curl -s http://localhost:9411/api/v2/traces
echo

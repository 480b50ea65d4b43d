#!/bin/bash
# Starts the services a run of Dontalk needs, all on 127.0.0.1:
#   mosquitto (Debian's MQTT broker) on port 1883;
#   s3rver (npm), a real S3-compatible server, on port 4568 with the buckets the server's settings name;
#   the Dontalk API stand-in (stubs/server) on port 8090, its log in target/services/server.log.
# Safe to call again: a service already up is left alone.
cd "$(dirname "$0")/.."
mkdir -p target/services
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
wait_up() { for i in $(seq 1 100); do up $1 && return 0; sleep 0.2; done; echo "port $1 did not come up" >&2; return 1; }

up 1883 || mosquitto -d -p 1883 >target/services/mosquitto.log 2>&1
wait_up 1883

if ! up 4568; then
	mkdir -p target/services/s3
	nohup s3rver -d target/services/s3 -a 127.0.0.1 -p 4568 --allow-mismatched-signatures \
		--configure-bucket dontalk-profile --configure-bucket dontalk-filebox --configure-bucket dontalk-backup \
		--configure-bucket dontalk-log >target/services/s3rver.log 2>&1 &
fi
wait_up 4568

if ! up 8090; then
	mvn -q -B dependency:build-classpath -Dmdep.includeArtifactIds=gson,org.eclipse.paho.client.mqttv3 \
		-Dmdep.outputFile=target/services/server.cp >/dev/null
	CP=$(cat target/services/server.cp)
	mkdir -p target/server
	javac -nowarn -d target/server -cp "$CP" stubs/server/dontalk/server/*.java
	nohup java -cp "target/server:$CP" dontalk.server.Server stubs/server/accounts.json >target/services/server.log 2>&1 &
fi
wait_up 8090

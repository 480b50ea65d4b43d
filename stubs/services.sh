#!/bin/bash
# Starts the services a run of Dontalk needs, all on 127.0.0.1:
#   mosquitto (Debian's MQTT broker) on port 1883.
# Safe to call again: a service already up is left alone.
cd "$(dirname "$0")/.."
mkdir -p target/services
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
	mosquitto -d -p 1883 >target/services/mosquitto.log 2>&1 || mosquitto -p 1883 >target/services/mosquitto.log 2>&1 &
fi
for i in $(seq 1 50); do
	(exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null && break
	sleep 0.2
done

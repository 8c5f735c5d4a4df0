#!/usr/bin/env bash
# Builds the plug-in, assembles a JMeter 5.6.3 home from the JMeter artifacts on Maven Central
# (run/target/jmeter, plug-in jar in lib/ext), starts the backend stand-in (stubs/backend.py) on
# 127.0.0.1 and opens the JMeter GUI pointed at it. Extra arguments go to JMeter.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT="${DCAI_STUB_PORT:-8765}"
KEY="${DCAI_STUB_KEY:-local-dev-key}"
DATA="${DCAI_STUB_DATA:-$PWD/run/target/stub-data}"

mvn -q -B package -DskipTests
mvn -q -B -f run/pom.xml package
HOME_DIR=run/target/jmeter
cp target/dcai-jmeter-plugin-*.jar "$HOME_DIR/lib/ext/"

mkdir -p "$DATA"
python3 stubs/backend.py --port "$PORT" --data "$DATA" --key "$KEY" &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
  sleep 0.2
done

URL="http://127.0.0.1:$PORT"
java -Dhar.service.url="$URL" -jar "$HOME_DIR/bin/ApacheJMeter.jar" \
  -j "$HOME_DIR/jmeter.log" -Jdcai.api.baseUrl="$URL" -Jdcai.dispatch.url="$URL" -Jdcai.account.api="$KEY" "$@"

#!/usr/bin/env bash
# The start: builds the app, runs the replacement server (stubs/server) on loopback as its own program on the app's
# default ports, then the app under Robolectric from its manifest (StartApp), from its launcher entry: the app's
# LoginActivity, or with "small" first the small variant's. Usage: ./run-app.sh [small] [account password]
# APP_GPS=latitude,longitude gives the device a GPS fix, e.g. APP_GPS=39.91,116.40 ./run-app.sh 1001 123456
set -euo pipefail
cd "$(dirname "$0")"
program=main
if [ "${1:-}" = small ]; then
  program=small
  shift
fi
mvn -B -q test-compile
java -cp target/test-classes pttserver.PttServer stubs/server/pttserver-data.txt &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -B -q surefire:test -Dtest=StartApp -Dapp.program="$program" -Dapp.gps="${APP_GPS:-}" -Dapp.user="${1:-}" -Dapp.password="${2:-}"

#!/usr/bin/env bash
# The start: builds the app, runs the replacement server (stubs/server) on loopback as its own program on the app's
# default ports, then the app under Robolectric from its manifest (StartApp), from its launcher entry: the app's
# LoginActivity, or with "small" first the small variant's. Usage: ./run-app.sh [small] [account password]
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
mvn -B -q surefire:test -Dtest=StartApp -Dapp.program="$program" -Dapp.user="${1:-}" -Dapp.password="${2:-}"

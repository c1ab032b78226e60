#!/usr/bin/env bash
# Starts the stand-in tracking server, runs the example host app against it under Robolectric,
# prints what the stand-in recorded and stops it.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile
java stubs/TrackingServer.java 8443 example-token target/stub.p12 > target/stub.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 1 60); do grep -q listening target/stub.log && break; sleep 1; done
mvn -B -q surefire:test -Dtest=ExampleHostApp
echo "== recorded by the stand-in =="
cat target/stub.log

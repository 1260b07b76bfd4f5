#!/usr/bin/env bash
# Starts the stand-in dispatch server (stubs/DispatchServer.kt) as a process on 127.0.0.1, then the
# app under Robolectric, its host here, with its saved settings pointed at the server. The splash
# and the screen that follows are drawn into target/splash.png and target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
UDP=${UDP:-45000}
TCP=${TCP:-45001}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" stubs.DispatchServerKt "$UDP" "$TCP" "" operator secret \
    stubs/data/struct.xml stubs/data/status.xml &
server=$!
trap 'kill $server' EXIT
mvn -B test -Dtest=StartApp -Dstart.udp="$UDP" -Dstart.tcp="$TCP" -Dsurefire.failIfNoSpecifiedTests=false

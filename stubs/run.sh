#!/usr/bin/env bash
# The start: builds, starts the stand-in recorder (stubs/host/standin/Recorder.java) on 127.0.0.1,
# runs the app in Robolectric from its launcher (stubs/host/standin/Host.java, the phone's part)
# with the host commands read from standard input, and stops the recorder when the app ends.
# Arguments go to the recorder (--no-card starts it without a card). Events on the recorder
# itself: echo lock > target/dvr.in (or start, stop) from another shell.
set -e
cd "$(dirname "$0")/.."
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
CP=target/test-classes:target/classes:target/aar/monitor/classes.jar:target/aar/idling/classes.jar:$(cat target/cp.txt)
rm -f target/dvr.in && mkfifo target/dvr.in
java -Djava.awt.headless=true -cp "$CP" standin.Recorder 127.0.0.1 "$@" < target/dvr.in &
REC=$!
exec 3> target/dvr.in
trap 'kill $REC 2>/dev/null; rm -f target/dvr.in' EXIT
for i in $(seq 50); do (exec 2>/dev/null; : > /dev/tcp/127.0.0.1/3333) && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Ddvr.ip=127.0.0.1 -cp "$CP" standin.Host

#!/usr/bin/env bash
# Starts the app under Robolectric (its host here): bash tools/start.sh [key=value ...]
# Each key=value is a string extra of the launcher intent. Prints the screen and saves target/screen.png.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test-cp.txt
java -Drobolectric.usePreinstrumentedJars=false -Dstreamcast.host=127.0.0.1 -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" \
    com.lanmelia.streamcast.StartApp "$@"

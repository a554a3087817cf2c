#!/bin/bash
# The start: builds, then runs the app in Robolectric, its host (src/test/java/.../Start.java),
# with the tests' JVM settings. Each line typed goes to the page's alert handler.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java $(cat target/argLine) -cp target/test-classes:target/classes:$(cat target/classpath) com.elrorex.EscuelaSegura.Start

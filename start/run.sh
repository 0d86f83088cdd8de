#!/usr/bin/env bash
# Starts the app as a user opens it (see AppShell): "bash start/run.sh" for the full build,
# "bash start/run.sh lite" for the lite one. Actions are read from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java ${JAVA_OPTS:-} -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" se.solrizo.android.mantisdroid.start.AppShell "$@"

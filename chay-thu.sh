#!/usr/bin/env bash
# The start: the stub server on stubs/mau.json (port $1, 8089 by default) and ChayThu reading standard input.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt < /dev/null
cp=target/test-classes:target/classes:$(cat target/cp.txt)
java -cp "$cp" maychu.MayChuGia "${1:-8089}" stubs/mau.json &
trap 'kill $!' EXIT
java -Drobolectric.usePreinstrumentedJars=false -cp "$cp" org.junit.runner.JUnitCore vn.rendatix.caosukontum.xecongtac.ChayThu

#!/usr/bin/env bash
# Starts the app the way its users meet it: MainActivity under Robolectric (stubs/Phone.kt) with three stand-in
# receivers nearby. Reads input lines from stdin: stubs/phone.sh < stubs/phone-example.txt
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile >&2
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/phone.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx3g \
  -cp "target/test-classes:target/classes:$(cat target/phone.classpath)" com.garvano.stereorx.stubs.Phone

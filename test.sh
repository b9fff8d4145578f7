#!/usr/bin/env bash
# Builds the native stand-ins and runs every test (JUnit 5 through Maven Surefire), under Xvfb
# when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
bash stubs/mpv/build.sh target/native
bash stubs/quickjs/build.sh target/native
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s "-screen 0 1600x1000x24" mvn -B test
else
  mvn -B test
fi

#!/usr/bin/env bash
# Builds and starts the program against the stand-ins in stubs/: the stand-in server (for the
# music services, the account/sync server and the update server) and the native stand-ins (libmpv,
# QuickJS wrapper). The program keeps its data in a folder of its own (target/run-data) so a user's
# own settings stay untouched; the stand-in keeps its state (accounts, logins, lists) there too, in
# stub-state.json, so logins outlive a restart. Under Xvfb when there is no display. Stops the
# stand-in on exit.
#   bash start.sh [args]     build, then run (the arguments go to the program, e.g. fromBoot)
#   SKIP_BUILD=1 APP_CLASSPATH=... BUILD_DIR=... bash start.sh   run what is built (used by tests)
set -euo pipefail
cd "$(dirname "$0")"
BUILD_DIR="${BUILD_DIR:-target}"
if [ -z "${SKIP_BUILD:-}" ]; then
  mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile="$BUILD_DIR/classpath.txt"
fi
CP="${APP_CLASSPATH:-$BUILD_DIR/classes:$(cat "$BUILD_DIR/classpath.txt")}"
NATIVE="$(realpath -m "$BUILD_DIR")/native"
bash stubs/mpv/build.sh "$NATIVE"
bash stubs/quickjs/build.sh "$NATIVE"

DATA="$(realpath -m "${RUN_DATA:-$BUILD_DIR/run-data}")"
mkdir -p "$DATA/appdata" "$DATA/localappdata" "$DATA/home"
export APPDATA="$DATA/appdata" LOCALAPPDATA="$DATA/localappdata"

# A stand-in still answering on last start's address belongs to the program that runs now: this
# start leaves it, stub.out, the state file and the prefs as they are, and only starts the program,
# which hands "show" to the running window and ends.
STUB_OUT="$DATA/stub.out"
BASE="$(head -n1 "$STUB_OUT" 2>/dev/null || true)"
if [ -n "$BASE" ] && python3 - "$BASE" 2>/dev/null <<'PY'
import sys, urllib.error, urllib.request
try:
    urllib.request.build_opener(urllib.request.ProxyHandler({})).open(sys.argv[1] + "/", timeout=2)
except urllib.error.HTTPError:
    pass
PY
then
  echo "the program runs already (stand-in at $BASE)"
else
  # The stand-in server, with its state file in the data folder; its first line is its base URL.
  # It takes last start's port when that is free, so the addresses the program saved (sync) still
  # hold.
  PORT="${BASE##*:}"
  python3 - "${PORT:=0}" 2>/dev/null <<'PY' || PORT=0
import socket, sys
s = socket.socket()
s.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
s.bind(("127.0.0.1", int(sys.argv[1])))
PY
  rm -f "$STUB_OUT"
  java -cp "$CP" stub.StubServerKt "$PORT" "$DATA/stub-state.json" > "$STUB_OUT" 2> "$DATA/stub.err" &
  STUB_PID=$!
  trap 'kill $STUB_PID 2>/dev/null || true' EXIT
  for _ in $(seq 1 100); do [ -s "$STUB_OUT" ] && break; sleep 0.1; done
  BASE="$(head -n1 "$STUB_OUT")"
  [ -n "$BASE" ] || { echo "stand-in server did not start" >&2; cat "$DATA/stub.err" >&2; exit 1; }

  # The account server is a pref of the app's own (beans.account.server).
  PREFS="$APPDATA/tuoz1Music/prefs.json"
  mkdir -p "$(dirname "$PREFS")"
  python3 - "$PREFS" "$BASE" <<'PY'
import json, os, sys
path, base = sys.argv[1], sys.argv[2]
prefs = json.load(open(path)) if os.path.exists(path) else {}
prefs["beans.account.server"] = base
json.dump(prefs, open(path, "w"), ensure_ascii=False)
PY
fi

RUN=(java -Dbeans.stub="$BASE" -Dcompose.application.resources.dir="$NATIVE" -Dskiko.renderApi=SOFTWARE
     -Duser.home="$DATA/home" -cp "$CP" com.beans.music.desktop.MainKt "$@")
if [ -z "${DISPLAY:-}" ]; then
  xvfb-run -a -s "-screen 0 1600x1000x24" "${RUN[@]}"
else
  "${RUN[@]}"
fi

#!/usr/bin/env bash
# STAND-IN (not part of the app): builds <dir>/quickjs-java-wrapper.dll (the name NativeLibs.quickJsPath()
# gives), a tiny shared library for QuickJSLoader.init()'s System.load. The JavaScript itself runs in
# Rhino behind the wrapper stand-in in stubs/quickjs/src.
set -euo pipefail
out="${1:?usage: build.sh <dir>}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -x c -o "$out/quickjs-java-wrapper.dll" - <<'C'
/* Loaded only; reports JNI 1.8 to the JVM. */
int JNI_OnLoad(void *vm, void *reserved) { (void) vm; (void) reserved; return 0x00010008; }
C

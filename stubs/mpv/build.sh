#!/bin/sh
# Builds the libmpv stand-in (mpv_shim.c) into folder $1 under the name NativeLibs.mpvPath() loads.
# Needs gcc and Debian's libmpv-dev / libmpv2.
set -e
mkdir -p "$1"
gcc -shared -fPIC -O2 -o "$1/libmpv-2.dll" "$(dirname "$0")/mpv_shim.c" -Wl,--no-as-needed -lmpv -ldl

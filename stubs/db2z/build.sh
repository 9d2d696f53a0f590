#!/usr/bin/env bash
# Builds the stand-in of libChangeDataCaptureForShare_64 (see cdcstandin.c) into $1.
# Usage: build.sh OUT_DIR JAVA_HOME
set -euo pipefail
out=${1:?output directory}
java_home=${2:?JAVA_HOME}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
	-o "$out/libChangeDataCaptureForShare_64.so" "$here/cdcstandin.c"

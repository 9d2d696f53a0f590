#!/usr/bin/env bash
# Builds every stand-in of stubs/ (each stubs/*/build.sh, given OUT_DIR and JAVA_HOME); native
# libraries go to the directory given as $1.
set -euo pipefail
out=${1:?output directory}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for build in "$here"/*/build.sh; do
	[ -e "$build" ] || continue
	bash "$build" "$out" "$java_home"
done

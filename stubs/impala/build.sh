#!/usr/bin/env bash
# Builds the Impala JDBC driver stand-in (see ImpalaStandInDriver.java) into target/drivers/impala
# of the project, where the [impala] group's driverclasspath names it (with target/drivers/hive).
# Usage: build.sh OUT_DIR JAVA_HOME (OUT_DIR, for native libraries, is not used).
set -euo pipefail
java_home=${2:?JAVA_HOME}
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
"$java_home/bin/javac" -nowarn -d "$build" "$here/ImpalaStandInDriver.java"
mkdir -p "$build/META-INF/services" "$root/target/drivers/impala"
echo standin.impala.ImpalaStandInDriver > "$build/META-INF/services/java.sql.Driver"
"$java_home/bin/jar" --create --file "$root/target/drivers/impala/impala-standin.jar" -C "$build" .

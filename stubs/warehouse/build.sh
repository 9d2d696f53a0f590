#!/usr/bin/env bash
# Builds the stand-in JDBC driver of the cloud warehouses (see WarehouseDriver.java) into
# target/drivers/warehouse of the project, where the driverclasspath of the INI file names it: the
# connector loads driver jars from there, not from the class path. It compiles against the
# PostgreSQL driver in target/drivers/postgresql. Usage: build.sh OUT_DIR JAVA_HOME (OUT_DIR, for
# native libraries, is not used).
set -euo pipefail
java_home=${2:?JAVA_HOME}
here=$(cd "$(dirname "$0")" && pwd)
drivers=$(cd "$here/../.." && pwd)/target/drivers
jar=$drivers/warehouse/warehouse-standin.jar
if [ "$jar" -nt "$here/WarehouseDriver.java" ]; then
	exit 0
fi
classes=$(mktemp -d)
trap 'rm -rf "$classes"' EXIT
"$java_home/bin/javac" --release 17 -cp "$drivers/postgresql/*" -d "$classes" "$here/WarehouseDriver.java"
mkdir -p "$drivers/warehouse"
# Written beside the jar and renamed, so that a build running at the same time never sees half a jar.
"$java_home/bin/jar" cf "$drivers/warehouse/.$$.jar" -C "$classes" .
mv -f "$drivers/warehouse/.$$.jar" "$jar"

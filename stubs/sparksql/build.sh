#!/usr/bin/env bash
# Builds the Spark SQL JDBC driver stand-in (see SparkSqlStandInDriver.java) into
# target/drivers/sparksql of the project, where the [spark] group's driverclasspath names it. It
# compiles against the Spark jars of the local Maven repository, of the pom's spark.version.
# Usage: build.sh OUT_DIR JAVA_HOME (OUT_DIR, for native libraries, is not used).
set -euo pipefail
java_home=${2:?JAVA_HOME}
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
repo=${MAVEN_REPOSITORY:-$HOME/.m2/repository}
spark=$(sed -n 's:.*<spark.version>\(.*\)</spark.version>.*:\1:p' "$root/pom.xml" | head -1)
scala=$(sed -n 's:.*<scala.version>\(2\.12\..*\)</scala.version>.*:\1:p' \
	"$repo/org/apache/spark/spark-parent_2.12/$spark/spark-parent_2.12-$spark.pom" | head -1)
cp="$repo/org/scala-lang/scala-library/$scala/scala-library-$scala.jar"
for module in sql sql-api catalyst core common-utils; do
	cp="$cp:$repo/org/apache/spark/spark-${module}_2.12/$spark/spark-${module}_2.12-$spark.jar"
done
build=$(mktemp -d)
trap 'rm -rf "$build"' EXIT
"$java_home/bin/javac" -nowarn -d "$build" -cp "$cp" "$here/SparkSqlStandInDriver.java"
mkdir -p "$build/META-INF/services" "$root/target/drivers/sparksql"
echo standin.sparksql.SparkSqlStandInDriver > "$build/META-INF/services/java.sql.Driver"
"$java_home/bin/jar" --create --file "$root/target/drivers/sparksql/sparksql-standin.jar" -C "$build" .

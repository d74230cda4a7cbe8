#!/bin/sh
# Starts the stand-in host (stubs/src/main/java/host/Host.java) on the built mod: ./run.sh [worldDir] (default run/world).
# Build first with the README's command (or: mvn -B -q -f stubs/pom.xml install -DskipTests && mvn -B -q compile).
set -e
cd "$(dirname "$0")"
cp=target/host-classpath.txt
[ -s "$cp" ] && [ "$cp" -nt stubs/pom.xml ] || mvn -B -q -f stubs/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$cp" >&2
exec java -cp "stubs/target/rtl-stubs-1.0.jar:target/classes:$(cat "$cp")" host.Host "$@"

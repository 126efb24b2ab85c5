#!/usr/bin/env bash
# The start: runs the host runner of the platform stand-in (kd.bos.host.HostRunner) on a scenario file.
# Build once first (mvn -B verify, or mvn -B -q install -DskipTests); then: ./run.sh scenarios/<file>.json
set -euo pipefail
if [ $# -ne 1 ]; then
    echo "usage: ./run.sh scenarios/<file>.json" >&2
    exit 2
fi
scenario="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
root="$(cd "$(dirname "$0")" && pwd)"
cd "$root"

# The project's modules, in dependency order.
cp=""
for module in stubs 003_common 005_spread 002_business 001_fpm 004_opplugin; do
    if [ ! -d "$module/target/classes" ]; then
        echo "$module/target/classes is missing: build first (mvn -B verify)" >&2
        exit 1
    fi
    cp="$cp$root/$module/target/classes:"
done

# The libraries' jars (every module takes the same ones from the parent pom), kept until a pom changes.
deps="$root/stubs/target/run-classpath.txt"
if [ ! -s "$deps" ] || [ pom.xml -nt "$deps" ] || [ stubs/pom.xml -nt "$deps" ]; then
    args=(-B -q dependency:build-classpath -pl stubs -Dmdep.includeScope=runtime "-Dmdep.outputFile=$deps")
    mvn -o "${args[@]}" >/dev/null 2>&1 || mvn "${args[@]}"
fi

exec java -cp "$cp$(cat "$deps")" kd.bos.host.HostRunner "$scenario"

#!/usr/bin/env bash
# Starts the help desk on http://localhost:8080/ (Jetty), working in this folder.
set -euo pipefail
cd "$(dirname "$0")"
bash startdb.sh
exec mvn -B -q -f ../../pom.xml jetty:run

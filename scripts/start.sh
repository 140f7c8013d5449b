#!/usr/bin/env bash
# Starts the app under Robolectric (the host here) through the start example src/test/java/ru/velsarix/karaoke/StartApp.java:
# prints the texts on each screen and writes their PNGs under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens/*.png

#!/bin/bash
# Starts the app: brings up the GIF search stand-in from stubs/, boots the launcher activity named
# in AndroidManifest.xml under Robolectric and writes a screenshot of the screen that opened.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/gif-search/server.py &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q test -Dtest=StartTest -Dscreenshot="$PWD/target/screenshots/start.png"
echo "Screenshot of the start screen: $PWD/target/screenshots/start.png"

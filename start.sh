#!/bin/bash
# Starts the app: the content server stand-in, then the host runner (Main from the launcher intent,
# printing each screen that comes up); stops the server at the end.
# OFFLINE=1 ./start.sh starts the app with no server; STEPS="tap:About Bansko;back" taps and goes back
# ("type:TEXT" types into the focused field and presses the keyboard's action key).
cd "$(dirname "$0")"
mvn -q test-compile || exit 1
if [ -z "$OFFLINE" ]; then
	java -cp target/test-classes stubserver.ContentServer 8765 stubs/server/content &
	SERVER=$!
	trap 'kill $SERVER' EXIT
	sleep 1
fi
mvn -q surefire:test -Dtest=HostRunner -Dsurefire.failIfNoSpecifiedTests=false -Dhost.steps="$STEPS"

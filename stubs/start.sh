#!/usr/bin/env bash
# Start command: starts the replacement server, then the app under Robolectric (stubs/launch/.../Start.java).
# Prints the texts of the screen it reaches and writes target/start-<Activity>.png.
# bash stubs/start.sh          the app: Application, InitActivity (splash, first-run download), HomeActivity
# bash stubs/start.sh store    the store: store.ui.MiiStoreActivity
cd "$(dirname "$0")/.."
bash stubs/server.sh || exit 1
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart="${1:-app}" -DtrimStackTrace=false

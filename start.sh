#!/usr/bin/env bash
# Starts the app: the stand-in server of stubs/ with a data file, then MainActivity under
# Robolectric, printing what the screen shows. Usage: bash start.sh [data-file] [tab,tab...]
set -euo pipefail
cd "$(dirname "$0")"
data=${1:-stubs/articles.tsv}
tabs=${2:-}
log=$(mktemp)
java stubs/NewsStubServer.java 0 "$data" > "$log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "listening on" "$log"; do sleep 0.2; done
port=$(sed -n 's/listening on //p' "$log" | head -1)
mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dtingzaobao.config_url="http://127.0.0.1:$port" -Dlaunch.tabs="$tabs" |
  sed -n '/==== screen/,/^\[INFO\]/p' | grep -v '^\[INFO\]'

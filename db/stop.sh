#!/bin/sh
# Stops the PostgreSQL cluster that db/start.sh started on that port and removes its data.
# usage: db/stop.sh [port]
PORT=${1:-55432}
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
DIR=${PGDATA_DIR:-/tmp/asap-pg-$PORT}
AS=""
[ "$(id -u)" = 0 ] && AS="runuser -u postgres --"
$AS "$BIN/pg_ctl" -D "$DIR" -m fast stop >/dev/null 2>&1
rm -rf "$DIR"

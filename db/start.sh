#!/bin/sh
# Starts a PostgreSQL cluster on localhost for tests and runs, creates the database and user
# "asap" (password "asap") and loads the schema files */sql/*.sql. Does nothing when the cluster
# on that port already runs.
# usage: db/start.sh [port]        data folder: $PGDATA_DIR or /tmp/asap-pg-<port>
PORT=${1:-55432}
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
DIR=${PGDATA_DIR:-/tmp/asap-pg-$PORT}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
AS=""
[ "$(id -u)" = 0 ] && AS="runuser -u postgres --"
$AS "$BIN/pg_ctl" -D "$DIR" status >/dev/null 2>&1 && exit 0
set -e
rm -rf "$DIR"
mkdir -p "$DIR"
[ -n "$AS" ] && chown postgres "$DIR"
$AS "$BIN/initdb" --auth-local=trust --auth-host=scram-sha-256 -U postgres -D "$DIR" >/dev/null
$AS "$BIN/pg_ctl" -D "$DIR" -o "-p $PORT -k $DIR -c listen_addresses=localhost" -l "$DIR/log" -w start >/dev/null
PSQL="$BIN/psql -q -v ON_ERROR_STOP=1 -h $DIR -p $PORT"
$PSQL -U postgres -c "create user asap password 'asap'" -c "create database asap owner asap"
for f in "$ROOT"/*/sql/*.sql; do
    $PSQL -U asap -d asap -f "$f"
done

#!/usr/bin/env bash
# Starts the local Parse backend on 127.0.0.1 when it is not running: PostgreSQL 15 from Debian
# (its data in $TIP_BETTING_PGDATA) and the parse-server of server.js on port 1337.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
url=http://127.0.0.1:1337/parse/health
curl -sf "$url" >/dev/null && exit 0

pgbin=/usr/lib/postgresql/15/bin
pgdata=${TIP_BETTING_PGDATA:-/tmp/tip-betting-pgdata}
pgport=54329
if [ ! -f "$pgdata/PG_VERSION" ]; then
  mkdir -p "$pgdata" && chown postgres "$pgdata"
  runuser -u postgres -- "$pgbin/initdb" -D "$pgdata" -A trust -U postgres >/dev/null
fi
if ! runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" status >/dev/null 2>&1; then
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$pgdata" -l "$pgdata/server.log" -w \
    -o "-p $pgport -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null
fi
runuser -u postgres -- "$pgbin/psql" -h 127.0.0.1 -p $pgport -tAc "SELECT 1 FROM pg_database WHERE datname='tipbetting'" \
  | grep -q 1 || runuser -u postgres -- "$pgbin/createdb" -h 127.0.0.1 -p $pgport tipbetting

[ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
DATABASE_URI=postgres://postgres@127.0.0.1:$pgport/tipbetting \
  nohup node "$here/server.js" > "${TMPDIR:-/tmp}/tip-betting-parse.log" 2>&1 &
for _ in $(seq 60); do
  curl -sf "$url" >/dev/null && exit 0
  sleep 1
done
echo "Parse Server did not start; see ${TMPDIR:-/tmp}/tip-betting-parse.log" >&2
exit 1

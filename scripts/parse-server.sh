#!/bin/bash
# Local Parse server for the app's Parse requests mode:
# npm parse-server on Debian's PostgreSQL 15, at http://127.0.0.1:1337/parse (config: parse-server/config.json).
# Usage: scripts/parse-server.sh install|start|stop
set -e
DIR="$(cd "$(dirname "$0")/parse-server" && pwd)"
RUN=/tmp/parse-server
PID="$RUN/parse-server.pid"
LOG="$RUN/parse-server.log"
HEALTH=http://127.0.0.1:1337/parse/health

as_root() { if [ "$(id -u)" = 0 ]; then "$@"; else sudo "$@"; fi; }
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi; }
healthy() { curl -s "$HEALTH" | grep -q '"ok"'; }

case "$1" in
install)
	if ! dpkg -s postgresql-15 >/dev/null 2>&1; then
		as_root apt-get update
		as_root env DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
	fi
	(cd "$DIR" && npm install --no-audit --no-fund)
	;;
start)
	if healthy; then echo "parse-server already running"; exit 0; fi
	pg_lsclusters -h 15 main | grep -q online || as_root pg_ctlcluster 15 main start
	if ! as_postgres psql -tAc "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1; then
		as_postgres psql -c "CREATE ROLE parse LOGIN PASSWORD 'parse'"
		as_postgres createdb -O parse parse
	fi
	mkdir -p "$RUN"
	cd "$DIR"
	PARSE_SERVER_LOGS_FOLDER="$RUN/logs" nohup node node_modules/parse-server/bin/parse-server config.json >"$LOG" 2>&1 &
	echo $! >"$PID"
	for i in $(seq 60); do
		if healthy; then echo "parse-server running at http://127.0.0.1:1337/parse (log $LOG)"; exit 0; fi
		kill -0 "$(cat "$PID")" 2>/dev/null || break
		sleep 1
	done
	echo "parse-server did not become healthy; see $LOG:" >&2
	tail -20 "$LOG" >&2
	exit 1
	;;
stop)
	if [ -f "$PID" ] && kill "$(cat "$PID")" 2>/dev/null; then
		for i in $(seq 50); do kill -0 "$(cat "$PID")" 2>/dev/null || break; sleep 0.2; done
		echo "parse-server stopped"
	else
		echo "parse-server not running"
	fi
	rm -f "$PID"
	;;
*)
	echo "usage: $0 install|start|stop" >&2
	exit 2
	;;
esac

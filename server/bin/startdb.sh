#!/usr/bin/env bash
# Makes PostgreSQL ready for the help desk: installs it when absent, starts it when down, and
# creates the program's role and database when missing. Safe to run again.
set -euo pipefail
if ! ls /etc/postgresql/*/main >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
version=$(ls /etc/postgresql | sort -V | tail -n 1)
if ! pg_isready -q -h 127.0.0.1 -p 5432; then
	pg_ctlcluster --skip-systemctl-redirect "$version" main start
	for _ in $(seq 30); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 1; done
fi
sql() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'helpdesk'")" = 1 ] || sql "CREATE ROLE helpdesk LOGIN CREATEDB PASSWORD 'helpdesk'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'helpdesk'")" = 1 ] || sql "CREATE DATABASE helpdesk OWNER helpdesk"

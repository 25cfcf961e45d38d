#!/usr/bin/env bash
# Installs MariaDB if missing, starts it if not running, creates the database and user of
# sql.schema, sql.username and sql.password, and applies the schema, then any SQL files given.
# Runs as root; can run again.
set -euo pipefail
cd "$(dirname "$0")/.."
DB=${DB_NAME:-stack}
DB_USER=${DB_USER:-stack}
DB_PASSWORD=${DB_PASSWORD:-stack}

if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q mariadb-server || { apt-get update -q && apt-get install -y -q mariadb-server; }
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start
fi
for i in $(seq 1 30); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB\` DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB\`.* TO '$DB_USER'@'localhost';
SQL
for f in src/main/resources/sql/mailTemplate.sql "$@"; do
  mariadb "$DB" < "$f"
done

#!/usr/bin/env bash
# Installs MariaDB if missing, starts it if not running, creates the database stack and the user
# stack (password stack), and applies the schema, then any SQL files given.
# Runs as root; can run again.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! dpkg -s mariadb-server >/dev/null 2>&1; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y -q mariadb-server || { apt-get update -q && apt-get install -y -q mariadb-server; }
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start
fi
for i in $(seq 1 30); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS stack DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'stack'@'localhost' IDENTIFIED BY 'stack';
GRANT ALL PRIVILEGES ON stack.* TO 'stack'@'localhost';
SQL
for f in src/main/resources/sql/mailTemplate.sql "$@"; do
  mariadb stack < "$f"
done

#!/usr/bin/env bash
# Installs (Debian package) and starts MariaDB on this machine, and creates the database and user of the
# host's JDBC pool "CloudStreams" with the schema that ships with the package.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  (service mariadb start || service mysql start) >/dev/null 2>&1 || {
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mysqld_safe >/dev/null 2>&1 &)
  }
  for i in $(seq 1 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS cloudstreams;
CREATE USER IF NOT EXISTS 'cloudstreams'@'localhost' IDENTIFIED BY 'cloudstreams';
CREATE USER IF NOT EXISTS 'cloudstreams'@'127.0.0.1' IDENTIFIED BY 'cloudstreams';
GRANT ALL ON cloudstreams.* TO 'cloudstreams'@'localhost';
GRANT ALL ON cloudstreams.* TO 'cloudstreams'@'127.0.0.1';"
mariadb cloudstreams < WmCloudStreams/config/db/mysql.sql
echo "MariaDB is up: database cloudstreams, user cloudstreams"

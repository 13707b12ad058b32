#!/usr/bin/env bash
# Installs (when missing) and starts a local MariaDB on localhost:3306, without systemd, and
# creates the database and user that the tests and the example log in with. Run as root; running
# it again does no harm.
set -euo pipefail
DB_NAME=${MICKEY3_DB_NAME:-mickey3}
DB_USER=${MICKEY3_DB_USER:-mickey3}
DB_PASSWORD=${MICKEY3_DB_PASSWORD:-mickey3}

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin --protocol=socket ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
  (setsid mariadbd --user=mysql --bind-address=127.0.0.1 --port=3306 >/var/log/mickey3-mariadb.log 2>&1 &)
  for _ in $(seq 1 60); do
    mariadb-admin --protocol=socket ping >/dev/null 2>&1 && break
    sleep 1
  done
  mariadb-admin --protocol=socket ping >/dev/null
fi

mariadb --protocol=socket <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up: database $DB_NAME, user $DB_USER"

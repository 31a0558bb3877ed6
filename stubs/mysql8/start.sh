#!/usr/bin/env bash
# MySQL 8 stand-in, part 1 of 2: not a MySQL server. Starts MariaDB from Debian's packages on
# 127.0.0.1:${MYSQL8_STUB_BACKEND_PORT:-3307} with its own data folder, creates the databases and
# the user the program uses, and puts proxy.py (beside this file) in front of it on
# 127.0.0.1:${MYSQL8_STUB_PORT:-3306}, where the program connects with the MySQL driver.
# The test database (finance_test) is made anew at every start; finance is kept.
# Stop both with: bash stubs/mysql8/start.sh stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${MYSQL8_STUB_DIR:-/tmp/finance-mysql8}
port=${MYSQL8_STUB_PORT:-3306}
backend=${MYSQL8_STUB_BACKEND_PORT:-3307}

stop() {
  for name in proxy mariadb; do
    if [ -f "$dir/$name.pid" ]; then
      kill "$(cat "$dir/$name.pid")" 2>/dev/null || true
      rm -f "$dir/$name.pid"
    fi
  done
}
if [ "${1:-}" = stop ]; then stop; exit 0; fi

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
mkdir -p "$dir"
stop
if [ ! -d "$dir/data/mysql" ]; then
  mariadb-install-db --user=root --datadir="$dir/data" --auth-root-authentication-method=socket >/dev/null
fi
mariadbd --user=root --datadir="$dir/data" --socket="$dir/mysqld.sock" --pid-file="$dir/mariadbd.pid" \
  --bind-address=127.0.0.1 --port="$backend" --default-time-zone=+00:00 \
  --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci --max-allowed-packet=64M \
  --sql-mode=STRICT_TRANS_TABLES,NO_ZERO_IN_DATE,NO_ZERO_DATE,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION \
  --log-error="$dir/mariadb.log" >/dev/null 2>&1 &
echo $! > "$dir/mariadb.pid"
for _ in $(seq 1 60); do
  mariadb --socket="$dir/mysqld.sock" -uroot -e 'SELECT 1' >/dev/null 2>&1 && break
  sleep 0.5
done
mariadb --socket="$dir/mysqld.sock" -uroot <<SQL
CREATE DATABASE IF NOT EXISTS finance CHARACTER SET utf8mb4;
DROP DATABASE IF EXISTS finance_test;
CREATE DATABASE finance_test CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'finance'@'127.0.0.1' IDENTIFIED BY 'finance';
CREATE USER IF NOT EXISTS 'finance'@'localhost' IDENTIFIED BY 'finance';
GRANT ALL PRIVILEGES ON *.* TO 'finance'@'127.0.0.1' WITH GRANT OPTION;
GRANT ALL PRIVILEGES ON *.* TO 'finance'@'localhost' WITH GRANT OPTION;
SQL
nohup python3 "$here/proxy.py" "$port" "$backend" >"$dir/proxy.log" 2>&1 &
echo $! > "$dir/proxy.pid"
for _ in $(seq 1 20); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.25
done
echo "MySQL 8 stand-in on 127.0.0.1:$port (MariaDB on $backend, data in $dir)"

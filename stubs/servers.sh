#!/usr/bin/env bash
# Stand-in for the apk server, on this machine:
#  - a private MariaDB on 127.0.0.1:3306 with the schema (src/main/sql/vdata.sql), the user
#    that the app names and the sample rows (stubs/sample.sql);
#  - unless called as "servers.sh db", the web server (stubs/web.py) serving stubs/www
#    on 127.0.0.1:80. "servers.sh db" stops it, since the tests serve their own files there.
# The app reaches both as www.apk-server.example through stubs/hosts (jdk.net.hosts.file).
set -e
here=$(cd "$(dirname "$0")" && pwd)
run=${APK_SERVER_DIR:-/tmp/apk-server}
sock=$run/mysqld.sock
mkdir -p "$run"

if ! mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1; then
    rm -rf "$run/db"
    mariadb-install-db --datadir="$run/db" --user=root --skip-test-db >"$run/install.log" 2>&1
    mariadbd --datadir="$run/db" --socket="$sock" --port=3306 --bind-address=127.0.0.1 \
        --user=root >"$run/mariadb.log" 2>&1 &
    for i in $(seq 120); do
        mariadb-admin --socket="$sock" -uroot ping >/dev/null 2>&1 && break
        sleep 0.5
    done
    mariadb --socket="$sock" -uroot --default-character-set=utf8mb4 <<SQL
source $here/../src/main/sql/vdata.sql
source $here/sample.sql
CREATE USER IF NOT EXISTS 'YOUR_DB_USER'@'%' IDENTIFIED BY 'YOUR_DB_PASSWORD';
CREATE USER IF NOT EXISTS 'YOUR_DB_USER'@'localhost' IDENTIFIED BY 'YOUR_DB_PASSWORD';
GRANT SELECT ON vdata.* TO 'YOUR_DB_USER'@'%';
GRANT SELECT ON vdata.* TO 'YOUR_DB_USER'@'localhost';
SQL
fi

if [ -f "$run/web.pid" ]; then
    kill "$(cat "$run/web.pid")" 2>/dev/null || true
    rm -f "$run/web.pid"
fi
if [ "$1" != db ]; then
    python3 "$here/web.py" >"$run/web.log" 2>&1 &
    echo $! >"$run/web.pid"
    sleep 1
fi
echo "apk server stand-in running (state in $run)"

#!/usr/bin/env bash
# Brings up MariaDB, Redis and the WeChat/UCC stand-ins (installing Debian's packages where they
# are missing), then runs the tests (./run.sh test) or starts the service against the stand-ins
# (./run.sh start).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target

need=()
command -v mariadbd >/dev/null || command -v mysqld >/dev/null || need+=(mariadb-server)
command -v redis-server >/dev/null || need+=(redis-server)
command -v curl >/dev/null || need+=(curl)
PY=python3
if ! $PY -c 'import cryptography' 2>/dev/null; then
    PY=/usr/bin/python3
    $PY -c 'import cryptography' 2>/dev/null || need+=(python3-cryptography)
fi
if [ ${#need[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y "${need[@]}"
fi

wait_for() { for _ in $(seq 60); do "$@" >/dev/null 2>&1 && return 0; sleep 1; done; "$@"; }

if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start || (mysqld_safe >target/mariadb.log 2>&1 &)
    wait_for mysqladmin ping
fi
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS relay;
    CREATE USER IF NOT EXISTS 'relay'@'localhost' IDENTIFIED BY 'relay';
    GRANT ALL ON relay.* TO 'relay'@'localhost';"

redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes --bind 127.0.0.1 --dir /var/lib/redis >/dev/null
wait_for redis-cli ping

if ! curl -s -o /dev/null http://127.0.0.1:18081/stub/ucc/dialogues; then
    nohup $PY stubs/standin.py stubs/stub.properties >target/standin.log 2>&1 &
    wait_for curl -sf -o /dev/null http://127.0.0.1:18081/stub/ucc/dialogues
fi

case "${1:-test}" in
    test) mvn -B test ;;
    start) mvn -B -q package -DskipTests
           exec java -jar target/wechat-ucc-relay-1.0.0.jar --spring.config.additional-location=file:stubs/stub.properties ;;
    *) echo "usage: $0 [test|start]" >&2; exit 2 ;;
esac

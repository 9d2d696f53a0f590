#!/usr/bin/env bash
# Starts throw-away PostgreSQL (127.0.0.1:54329) and MariaDB (127.0.0.1:33069) servers for the
# examples and tests, each with a database "dmxtest" and a user "dmx" (password "dmx").
# Installs the Debian packages first when they are missing. Run as root.
set -euo pipefail
base=${DMX_DB_DIR:-/tmp/dmx-databases}
if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || ! command -v mariadbd >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql mariadb-server >/dev/null
fi
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
mkdir -p "$base"
chmod 1777 "$base"

if ! "$pgbin/pg_isready" -q -h 127.0.0.1 -p 54329; then
	rm -rf "$base/pg"
	install -d -o postgres "$base/pg"
	echo dmx > "$base/pg.pw" && chown postgres "$base/pg.pw"
	su postgres -c "$pgbin/initdb -D $base/pg -U postgres --pwfile=$base/pg.pw --auth-local=trust --auth-host=scram-sha-256 >/dev/null"
	su postgres -c "$pgbin/pg_ctl -D $base/pg -l $base/pg.log -w -o '-p 54329 -k $base -c listen_addresses=127.0.0.1' start" >/dev/null
	su postgres -c "psql -q -h $base -p 54329 -c \"create user dmx password 'dmx'\" -c 'create database dmxtest owner dmx'"
fi

if ! mariadb-admin --socket="$base/mariadb.sock" ping >/dev/null 2>&1; then
	rm -rf "$base/mariadb"
	install -d -o mysql "$base/mariadb"
	mariadb-install-db --user=mysql --datadir="$base/mariadb" >/dev/null
	setsid mariadbd --user=mysql --datadir="$base/mariadb" --port=33069 --bind-address=127.0.0.1 \
		--socket="$base/mariadb.sock" --pid-file="$base/mariadb.pid" --log-error="$base/mariadb.log" >/dev/null 2>&1 &
	for _ in $(seq 60); do mariadb-admin --socket="$base/mariadb.sock" ping >/dev/null 2>&1 && break; sleep 1; done
	mariadb --socket="$base/mariadb.sock" -e "delete from mysql.global_priv where user=''; flush privileges; create database dmxtest; create user 'dmx'@'%' identified by 'dmx'; grant all on dmxtest.* to 'dmx'@'%';"
fi
echo "PostgreSQL on 127.0.0.1:54329 and MariaDB on 127.0.0.1:33069 are up"

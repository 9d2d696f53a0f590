#!/usr/bin/env bash
# Starts a second throw-away PostgreSQL (127.0.0.1:54339) that takes only Kerberos (GSSAPI)
# logins, for the Kerberos job: a database "dmxtest" owned by "dmx" with a table public.items.
# Its service key is read from $base/kerberos/postgres.keytab (postgres/127.0.0.1@EXAMPLE.COM),
# which the in-process KDC (src/test/.../KerberosKdc.java) writes when it starts. PostgreSQL
# reads that file at each GSSAPI login, so the KDC may start after this server. Run after
# scripts/start-databases.sh (which installs PostgreSQL), as root.
set -euo pipefail
base=${DMX_DB_DIR:-/tmp/dmx-databases}
pgbin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
install -d -m 1777 "$base/kerberos"

if ! "$pgbin/pg_isready" -q -h 127.0.0.1 -p 54339; then
	rm -rf "$base/pg-krb"
	install -d -o postgres "$base/pg-krb"
	su postgres -c "$pgbin/initdb -D $base/pg-krb -U postgres --auth-local=trust --auth-host=reject >/dev/null"
	printf 'local all all trust\nhost all all 127.0.0.1/32 gss include_realm=0\n' > "$base/pg-krb/pg_hba.conf"
	su postgres -c "$pgbin/pg_ctl -D $base/pg-krb -l $base/pg-krb.log -w -o '-p 54339 -k $base \
		-c listen_addresses=127.0.0.1 -c krb_server_keyfile=$base/kerberos/postgres.keytab' start" >/dev/null
	su postgres -c "psql -q -h $base -p 54339 -c 'create user dmx' -c 'create database dmxtest owner dmx'"
	su postgres -c "psql -q -h $base -p 54339 -U dmx -d dmxtest \
		-c 'create table items (id int, name varchar(20))' -c \"insert into items values (1, 'one'), (2, 'two')\""
fi
echo "PostgreSQL with Kerberos logins on 127.0.0.1:54339 is up"

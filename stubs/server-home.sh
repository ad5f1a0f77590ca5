#!/usr/bin/env bash
# Stand-in for the application's installer: lays out a server home around Debian's PostgreSQL.
#   bash stubs/server-home.sh <dir> <port>
# <dir>/pgsql is the bundled server (bin: Debian's programs, data: a fresh cluster owned by the
# postgres OS user, md5 logins on localhost:<port>), with the login roles below, md5 hashed;
# <dir>/conf holds system_properties.conf and database_params.conf. The server is left stopped.
set -euo pipefail
dir=$1 port=$2
SUPER_PASSWORD=postgres123 DB_USER=dbuser DB_PASSWORD=dbuser123 REPL_USER=repluser REPL_PASSWORD=repluser123

pg_bin() { ls -d /usr/lib/postgresql/*/bin 2>/dev/null | sort -V | tail -n 1; }
if [ -z "$(pg_bin)" ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

rm -rf "$dir"
mkdir -p -m 755 "$dir" "$dir/conf" "$dir/pgsql" "$dir/pgsql/ext_conf"
ln -s "$(pg_bin)" "$dir/pgsql/bin"
mkdir -m 700 "$dir/pgsql/data"
[ "$(id -u)" = 0 ] && chown postgres: "$dir/pgsql/data"
as_postgres "$dir/pgsql/bin/initdb" -A trust -U postgres -D "$dir/pgsql/data" > /dev/null

cat > "$dir/pgsql/data/pg_hba.conf" <<HBA
local   all           all                 md5
host    all           all   127.0.0.1/32  md5
host    all           all   ::1/128       md5
host    replication   all   127.0.0.1/32  md5
HBA
cat >> "$dir/pgsql/data/postgresql.conf" <<CONF
port = $port
listen_addresses = 'localhost'
unix_socket_directories = ''
include_dir '../ext_conf'
CONF
echo "password_encryption = md5" > "$dir/pgsql/ext_conf/zzframework_ext.conf"

as_postgres "$dir/pgsql/bin/postgres" --single -D "$dir/pgsql/data" postgres > /dev/null <<SQL
ALTER ROLE postgres PASSWORD '$SUPER_PASSWORD';
CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD';
CREATE ROLE $REPL_USER LOGIN REPLICATION PASSWORD '$REPL_PASSWORD';
SQL

echo "db.home=$dir/pgsql" > "$dir/conf/system_properties.conf"
cat > "$dir/conf/database_params.conf" <<PARAMS
url=jdbc:postgresql://localhost:$port/postgres
username=$DB_USER
password=$DB_PASSWORD
repl.username=$REPL_USER
repl.password=$REPL_PASSWORD
PARAMS

#!/usr/bin/env bash
# Starts the program from a clean checkout: MariaDB (when it is not running), the database
# "quatator" and its user, then Jetty (mvn jetty:run) at http://localhost:${PORT:-8080}/.
# The first start makes the local secrets in local/ (git-ignored): the database user's password,
# the encryption key, and the key store of the search token key with its password.
# WEB-INF/framework_local.properties (git-ignored), loaded over framework.properties in the
# environment "local", points the program at them, PAS_URL at its own policy admin simulator and
# my_portal_app (the start of links in e-mails) at its address.
# The search index is kept in local/solr-data.
set -euo pipefail
cd "$(dirname "$0")"

if ! mariadb -uroot -h127.0.0.1 -e 'select 1' >/dev/null 2>&1; then
	command -v mariadbd >/dev/null 2>&1 || [ -x /usr/sbin/mariadbd ] || { apt-get update -q && apt-get install -y -q mariadb-server; }
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
	for i in $(seq 1 30); do mariadb -uroot -h127.0.0.1 -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi

umask 077
mkdir -p local
[ -s local/database-password ] || head -c 24 /dev/urandom | base64 | tr -d '/+=' > local/database-password
[ -s local/encryption.key ] || head -c 32 /dev/urandom | base64 > local/encryption.key
[ -s local/solr-keystore-password ] || head -c 24 /dev/urandom | base64 | tr -d '/+=' > local/solr-keystore-password
[ -s local/solr.p12 ] || keytool -genseckey -alias internal_solr_key -keyalg AES -keysize 256 -storetype PKCS12 \
	-keystore local/solr.p12 -storepass:file local/solr-keystore-password
password="$(cat local/database-password)"
mariadb -uroot -h127.0.0.1 <<SQL
CREATE DATABASE IF NOT EXISTS quatator CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'quatator'@'127.0.0.1' IDENTIFIED BY '$password';
ALTER USER 'quatator'@'127.0.0.1' IDENTIFIED BY '$password';
GRANT ALL ON quatator.* TO 'quatator'@'127.0.0.1';
SQL
printf 'database_password=%s\nsecurity.encryption.key_file=%s\nsolr_keystore_filename=%s\nsolr_keystore_password_filename=%s\nsolr_cloud.node.hostPort=%s\nPAS_URL=%s\nmy_portal_app=%s\n' \
	"$password" "$PWD/local/encryption.key" "$PWD/local/solr.p12" "$PWD/local/solr-keystore-password" "${PORT:-8080}" \
	"http://localhost:${PORT:-8080}/PolicyAdminSimulator" "http://localhost:${PORT:-8080}" \
	> src/main/webapp/WEB-INF/framework_local.properties

exec mvn -B -Djetty.http.port="${PORT:-8080}" -Dqt.solr.data="$PWD/local/solr-data" jetty:run

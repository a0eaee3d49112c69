#!/bin/bash
# Debian's slapd on loopback for the Active Directory import tests: base DN dc=example,dc=org,
# admin cn=admin,dc=example,dc=org (password "secret"), one user uid=alice,ou=people (password
# "alicepw"). Idempotent: installs, configures and starts only what is missing.
set -euo pipefail
BASE=dc=example,dc=org
ADMIN=cn=admin,$BASE
PW=secret
URL=ldap://127.0.0.1:389/
PIDFILE=/var/run/slapd/slapd.pid

stop_slapd() {
	if [ -f $PIDFILE ]; then
		kill "$(cat $PIDFILE)" 2>/dev/null || true
		sleep 1
	fi
}

# the answers slapd's install and reconfigure take
preseed() {
	debconf-set-selections <<CONF
slapd slapd/no_configuration boolean false
slapd slapd/domain string example.org
slapd shared/organization string Example
slapd slapd/password1 password $PW
slapd slapd/password2 password $PW
slapd slapd/purge_database boolean true
slapd slapd/move_old_database boolean true
CONF
}

if ! command -v slapd >/dev/null || ! command -v ldapadd >/dev/null; then
	preseed
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q slapd ldap-utils >/dev/null
fi

# an earlier install with another base DN is configured anew
if ! slapcat -b "$BASE" -a "(entryDN=$BASE)" 2>/dev/null | grep -q "^dn: $BASE"; then
	stop_slapd
	preseed
	DEBIAN_FRONTEND=noninteractive dpkg-reconfigure -f noninteractive slapd >/dev/null 2>&1
fi

if ! ldapsearch -x -H $URL -b "" -s base >/dev/null 2>&1; then
	stop_slapd
	slapd -h "$URL ldapi:///" -u openldap -g openldap
	for i in $(seq 1 50); do
		ldapsearch -x -H $URL -b "" -s base >/dev/null 2>&1 && break
		sleep 0.2
	done
fi

if ! ldapsearch -x -H $URL -D $ADMIN -w $PW -b "uid=alice,ou=people,$BASE" -s base >/dev/null 2>&1; then
	ldapadd -c -x -H $URL -D $ADMIN -w $PW >/dev/null <<LDIF || true
dn: ou=people,$BASE
objectClass: organizationalUnit
ou: people

dn: uid=alice,ou=people,$BASE
objectClass: inetOrgPerson
uid: alice
cn: Alice
sn: Tester
mail: alice@example.org
userPassword: alicepw
LDIF
fi
ldapsearch -x -H $URL -D "uid=alice,ou=people,$BASE" -w alicepw -b "$BASE" "(uid=alice)" dn | grep -q "^dn: uid=alice"
echo "slapd ready on $URL ($BASE)"

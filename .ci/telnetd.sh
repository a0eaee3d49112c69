#!/bin/bash
# Test Telnet host: busybox telnetd (Debian builds it only into busybox-static, unpacked here beside
# the other test files) on 127.0.0.1:${TELNET_PORT:-2323} with /bin/login; user gwtest, password
# gwtest-pw. Idempotent.
set -euo pipefail
D=${GW_HOSTS:-/tmp/gw-hosts}; PORT=${TELNET_PORT:-2323}
mkdir -p "$D"
if [ ! -x "$D/bbs/bin/busybox" ]; then
	(cd "$D" && apt-get download -qq busybox-static && dpkg-deb -x busybox-static_*.deb bbs && rm -f busybox-static_*.deb)
fi
id gwtest >/dev/null 2>&1 || useradd -m -s /bin/bash gwtest
echo 'gwtest:gwtest-pw' | chpasswd
(exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null || "$D/bbs/bin/busybox" telnetd -b "127.0.0.1:$PORT" -l /bin/login
echo "telnetd on 127.0.0.1:$PORT"

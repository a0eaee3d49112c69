#!/bin/bash
# Starts Debian's xrdp (with xorgxrdp) on loopback for the RDP tests; safe to run again.
#   127.0.0.1:${XRDP_TLS_PORT:-33890}  security_layer=tls
#   127.0.0.1:${XRDP_RDP_PORT:-33891}  security_layer=rdp (standard RDP security, crypt_level=high)
# Test users: ${XRDP_USER:-rdptest}, rdpclip, rdpclip2 and rdpdev, password ${XRDP_PASSWORD:-rdptest}, whose sessions
# run an xterm. Needs root.
set -euo pipefail
TLS_PORT=${XRDP_TLS_PORT:-33890}
RDP_PORT=${XRDP_RDP_PORT:-33891}
USER_NAME=${XRDP_USER:-rdptest}
PASSWORD=${XRDP_PASSWORD:-rdptest}

if ! command -v xrdp >/dev/null || ! dpkg -s xorgxrdp >/dev/null 2>&1 || ! command -v xterm >/dev/null || ! command -v xclip >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q xrdp xorgxrdp xterm xclip
fi

# xrdp keeps one session per user, taken over by every new connection: the clipboard and device
# tests sign in as users of their own (rdpclip2: a second session sharing rdpclip's clipboard), so the sessions
# (and X clipboard) they drive are their own
for u in "$USER_NAME" rdpclip rdpclip2 rdpdev; do
	if ! id "$u" >/dev/null 2>&1; then
		useradd -m -s /bin/bash "$u"
	fi
	echo "$u:$PASSWORD" | chpasswd
	# the session shows a terminal, so typed keys change the screen
	echo "exec xterm -geometry 80x24+0+0" > "$(getent passwd "$u" | cut -d: -f6)/.xsession"
done
# xrdp reads the snakeoil key through the ssl-cert group
adduser xrdp ssl-cert >/dev/null 2>&1 || true

# one ini per security layer, each on its own loopback port
for mode in tls rdp; do
	port=$TLS_PORT; [ $mode = rdp ] && port=$RDP_PORT
	sed -e "0,/^port=/s|^port=.*|port=tcp://.:$port|" \
		-e "s|^security_layer=.*|security_layer=$mode|" \
		-e "s|^crypt_level=.*|crypt_level=high|" \
		/etc/xrdp/xrdp.ini > /etc/xrdp/xrdp-$mode.ini
done

listening() { ss -ltn "sport = :$1" | grep -q LISTEN; }

mkdir -p /run/xrdp/sockdir
chmod 3777 /run/xrdp/sockdir
if ! listening 3350; then
	rm -f /run/xrdp/xrdp-sesman.pid /var/run/xrdp-sesman.pid
	xrdp-sesman
fi
# xrdp keeps one pid file, so each instance runs in a mount namespace with a pid directory of
# its own and the shared socket directory bound back in
for mode in tls rdp; do
	port=$TLS_PORT; [ $mode = rdp ] && port=$RDP_PORT
	listening "$port" && continue
	unshare -m sh -c "mkdir -p /tmp/xrdp-run && mount --bind /run/xrdp /tmp/xrdp-run && mount -t tmpfs tmpfs /run/xrdp \
		&& mkdir /run/xrdp/sockdir && mount --bind /tmp/xrdp-run/sockdir /run/xrdp/sockdir \
		&& exec xrdp -c /etc/xrdp/xrdp-$mode.ini" </dev/null >/dev/null 2>&1 &
done
for i in $(seq 1 50); do
	listening "$TLS_PORT" && listening "$RDP_PORT" && exit 0
	sleep 0.2
done
echo "xrdp did not start" >&2
exit 1

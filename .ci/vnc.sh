#!/bin/bash
# Test VNC hosts: Xtigervnc on 127.0.0.1:${VNC_PORT:-5901} (display :51, security None) and on
# port+1 (display :52, VncAuth, password gwvncpw; the tests try a wrong one, so no blacklisting). xclip sets
# their clipboard, xev shows the keys they get. Idempotent.
set -euo pipefail
D=${GW_HOSTS:-/tmp/gw-hosts}; PORT=${VNC_PORT:-5901}
command -v Xtigervnc >/dev/null && command -v tigervncpasswd >/dev/null && command -v xclip >/dev/null && command -v xev >/dev/null || \
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq -o DPkg::Lock::Timeout=600 \
	--no-install-recommends tigervnc-standalone-server tigervnc-tools xclip x11-utils >/dev/null
mkdir -p "$D"
echo gwvncpw | tigervncpasswd -f > "$D/vncpasswd"
start() { # display port security...
	(exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return
	nohup Xtigervnc ":$1" -rfbport "$2" -localhost -geometry 640x480 -depth 24 -SecurityTypes "$3" -BlacklistThreshold 1000000 \
		${4:+-PasswordFile "$4"} > "$D/vnc$1.log" 2>&1 &
	for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null && return; sleep 0.2; done
}
start 51 "$PORT" None
start 52 "$((PORT + 1))" VncAuth "$D/vncpasswd"
echo "vnc on 127.0.0.1:$PORT (None) and :$((PORT + 1)) (VncAuth)"

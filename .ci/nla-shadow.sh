#!/bin/bash
# Starts FreeRDP's shadow server with NLA only (CredSSP/NTLM against a SAM file) on
# 127.0.0.1:${NLA_PORT:-33892}, sharing an Xvfb display; safe to run again. Needs root.
# User: ${XRDP_USER:-rdptest} / ${XRDP_PASSWORD:-rdptest}, as for .ci/xrdp.sh.
set -euo pipefail
PORT=${NLA_PORT:-33892}
DISPLAY_NO=${NLA_DISPLAY:-91}
USER_NAME=${XRDP_USER:-rdptest}
PASSWORD=${XRDP_PASSWORD:-rdptest}

if ! command -v freerdp-shadow-cli >/dev/null || ! command -v winpr-hash >/dev/null || ! command -v Xvfb >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q freerdp2-shadow-x11 winpr-utils xvfb
fi

listening() { ss -ltn "sport = :$1" | grep -q LISTEN; }
listening "$PORT" && exit 0

mkdir -p /var/lib/rdp-nla
winpr-hash -u "$USER_NAME" -p "$PASSWORD" -f sam > /var/lib/rdp-nla/sam
# a fresh display each time: an Xvfb left over from an earlier run may be on its way out
pkill -f "Xvfb :$DISPLAY_NO " || true
for i in $(seq 1 50); do pgrep -f "Xvfb :$DISPLAY_NO " >/dev/null || break; sleep 0.1; done
rm -f /tmp/.X11-unix/X$DISPLAY_NO /tmp/.X$DISPLAY_NO-lock
Xvfb :$DISPLAY_NO -nolisten tcp -screen 0 1024x768x24 </dev/null >/dev/null 2>&1 &
for i in $(seq 1 50); do [ -e /tmp/.X11-unix/X$DISPLAY_NO ] && break; sleep 0.1; done
DISPLAY=:$DISPLAY_NO setsid freerdp-shadow-cli /bind-address:127.0.0.1 /port:$PORT /sec:nla \
	/sam-file:/var/lib/rdp-nla/sam </dev/null >/var/log/rdp-nla-shadow.log 2>&1 &
for i in $(seq 1 50); do
	listening "$PORT" && exit 0
	sleep 0.2
done
echo "freerdp-shadow-cli did not start" >&2
exit 1

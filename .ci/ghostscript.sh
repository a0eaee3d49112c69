#!/bin/bash
# Installs Debian's Ghostscript, the PostScript to PDF converter of redirected printing
# (gateway.conf: converter=/usr/bin/ps2pdf, arguments=%2 %1); safe to run again. Needs root.
set -euo pipefail
if ! command -v ps2pdf >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q ghostscript
fi

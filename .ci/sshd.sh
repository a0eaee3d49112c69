#!/bin/bash
# Test SSH host: openssh-server on 127.0.0.1:${SSH_PORT:-2222}; user gwtest, password gwtest-pw,
# and the ed25519 key $GW_HOSTS/id_ed25519 (passphrase gwtest-kp). Idempotent.
set -euo pipefail
D=${GW_HOSTS:-/tmp/gw-hosts}; PORT=${SSH_PORT:-2222}
[ -x /usr/sbin/sshd ] || DEBIAN_FRONTEND=noninteractive apt-get install -y -qq -o DPkg::Lock::Timeout=600 \
	--no-install-recommends openssh-server >/dev/null
mkdir -p "$D" /run/sshd
id gwtest >/dev/null 2>&1 || useradd -m -s /bin/bash gwtest
echo 'gwtest:gwtest-pw' | chpasswd
[ -f "$D/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$D/ssh_host_ed25519_key"
[ -f "$D/id_ed25519" ] || ssh-keygen -q -t ed25519 -N 'gwtest-kp' -f "$D/id_ed25519"
install -d -m 700 -o gwtest -g gwtest ~gwtest/.ssh
install -m 600 -o gwtest -g gwtest "$D/id_ed25519.pub" ~gwtest/.ssh/authorized_keys
cat > "$D/sshd_config" <<CFG
ListenAddress 127.0.0.1
Port $PORT
HostKey $D/ssh_host_ed25519_key
PidFile $D/sshd.pid
UsePAM yes
PasswordAuthentication yes
KbdInteractiveAuthentication yes
PubkeyAuthentication yes
Subsystem sftp internal-sftp
CFG
(exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null || /usr/sbin/sshd -f "$D/sshd_config"
echo "sshd on 127.0.0.1:$PORT"

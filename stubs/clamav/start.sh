#!/usr/bin/env bash
# Virus scanner for the tests and local runs: the real clamd from Debian's clamav-daemon on
# 127.0.0.1:${CLAMD_PORT:-3310}, with only the signature database shipped beside this file
# (eicar.ndb: the standard EICAR test string), since freshclam cannot reach its servers here.
# Stop it with: bash stubs/clamav/start.sh stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${CLAMD_STUB_DIR:-/tmp/finance-clamav}
port=${CLAMD_PORT:-3310}

if [ -f "$dir/clamd.pid" ]; then
  kill "$(cat "$dir/clamd.pid")" 2>/dev/null || true
  rm -f "$dir/clamd.pid"
fi
[ "${1:-}" = stop ] && exit 0
if ! command -v clamd >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq clamav-daemon >/dev/null
fi
mkdir -p "$dir/db"
cp "$here/eicar.ndb" "$dir/db/"
cat > "$dir/clamd.conf" <<CONF
Foreground yes
TCPSocket $port
TCPAddr 127.0.0.1
DatabaseDirectory $dir/db
LogFile $dir/clamd.log
PidFile $dir/clamd.pid
StreamMaxLength 100M
CONF
nohup clamd --config-file="$dir/clamd.conf" >/dev/null 2>&1 &
echo $! > "$dir/clamd.pid"
for _ in $(seq 1 60); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.5
done
echo "clamd on 127.0.0.1:$port (signatures: $here/eicar.ndb)"

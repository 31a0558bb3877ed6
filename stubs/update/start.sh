#!/usr/bin/env bash
# System update stand-ins for the tests and local runs: a release server (release_server.py) on
# 127.0.0.1:${UPDATE_STUB_PORT:-8765} offering version ${UPDATE_STUB_VERSION:-1.1.0} of a small
# package it builds here, and the external updater (updater.py) that installs what the program
# asks for. Everything lives in ${UPDATE_STUB_DIR:-/tmp/finance-update}, made anew at each start:
# releases/ (what the server serves), request.json, status.json and current-version (what the
# program's finance.update.request-file, status-file and current-version-file point at), install/.
# Stop both with: bash stubs/update/start.sh stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${UPDATE_STUB_DIR:-/tmp/finance-update}
port=${UPDATE_STUB_PORT:-8765}
version=${UPDATE_STUB_VERSION:-1.1.0}

for name in release-server updater; do
  if [ -f "$dir/$name.pid" ]; then
    kill "$(cat "$dir/$name.pid")" 2>/dev/null || true
  fi
done
[ "${1:-}" = stop ] && exit 0
rm -rf "$dir"
mkdir -p "$dir/releases" "$dir/install" "$dir/package"
echo "$version" > "$dir/package/VERSION"
tar -czf "$dir/releases/finance-$version.tar.gz" -C "$dir/package" VERSION
python3 - "$dir/releases" "$version" <<'PY'
import datetime, hashlib, json, os, sys
folder, version = sys.argv[1], sys.argv[2]
name = 'finance-%s.tar.gz' % version
data = open(os.path.join(folder, name), 'rb').read()
json.dump({'version': version, 'publishedAt': datetime.datetime.now(datetime.timezone.utc).strftime('%Y-%m-%dT%H:%M:%SZ'),
           'notes': 'Release %s' % version, 'packageName': name, 'sha256': hashlib.sha256(data).hexdigest(),
           'size': len(data)}, open(os.path.join(folder, 'latest.json'), 'w'))
PY
nohup python3 "$here/release_server.py" "$port" "$dir/releases" >"$dir/release-server.log" 2>&1 &
echo $! > "$dir/release-server.pid"
nohup python3 "$here/updater.py" "$dir/request.json" "$dir/install" >"$dir/updater.log" 2>&1 &
echo $! > "$dir/updater.pid"
for _ in $(seq 1 20); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.25
done
echo "release server on http://127.0.0.1:$port/ (release $version), updater watching $dir/request.json"

#!/usr/bin/env bash
# Starts the backend stand-in (stubs/hr_server.py) on 127.0.0.1 and MainActivity under
# Robolectric against it. Usage: ./run-app.sh [email password] [route] [click,texts]
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
mkdir -p target
python3 stubs/hr_server.py "$port" > target/hr_server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do curl -s "http://127.0.0.1:$port/" > /dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dtest.faketime=+0 \
  -Dserver="http://127.0.0.1:$port/" -Demail="${1:-}" -Dpassword="${2:-}" -Droute="${3:-}" -Dclick="${4:-}" \
  -DtrimStackTrace=false

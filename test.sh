#!/usr/bin/env bash
# Builds uMessenger and runs its tests against Prosody on localhost:5222. Prosody is started from
# stubs/prosody when nothing listens there yet, and stopped again afterwards.
set -u
cd "$(dirname "$0")"
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
started=
if ! listening; then
    prosody --config stubs/prosody/prosody.cfg.lua -F > stubs/prosody/data/prosody.log 2>&1 &
    started=$!
    for i in $(seq 50); do listening && break; sleep 0.2; done
fi
mvn -B test
status=$?
if [ -n "$started" ]; then kill "$started"; fi
exit $status

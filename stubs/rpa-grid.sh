#!/usr/bin/env bash
# Stand-in for the RPA grid: Debian's chromedriver under xvfb-run, as user nobody, on port 4444;
# openbox lets it maximize windows.
# It serves a Chromium session whatever driver type (rpa:browserType) is asked for.
set -e
answers() { curl -sf http://localhost:4444/status > /dev/null; }
answers && exit 0
cd /tmp
setsid runuser -u nobody -- xvfb-run -a sh -c 'openbox & exec chromedriver --port=4444' > /tmp/rpa-grid.log 2>&1 < /dev/null &
for _ in $(seq 60); do answers && exit 0; sleep 0.5; done
echo "rpa grid did not start, see /tmp/rpa-grid.log" >&2
exit 1

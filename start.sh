#!/usr/bin/env bash
# Runs the app on this machine: starts the stand-ins from stubs/ (hub, board, board voice page),
# then MainActivity under Robolectric through StartApp, which performs the given steps and prints
# what the screen shows (target/start.txt) and saves a screenshot (target/start.png).
#   usage: ./start.sh ["step;step;..."]      steps: tap=<text> tag=<test tag> type=<tag>:<text>
#                                           wait=<ms> back link=<url>
#   PLAYER=ann signs the player in at the hub stand-in first, as the sign-in page would.
set -euo pipefail
cd "$(dirname "$0")"
trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
python3 stubs/hub.py 2>/tmp/privarix-stubs.log &
python3 stubs/board.py 2>>/tmp/privarix-stubs.log &
python3 stubs/voicepage.py 2>>/tmp/privarix-stubs.log &
sleep 1
args=(-Dapp.steps="${1:-}" -Dapp.player="${PLAYER:-}" -Dapp.board=127.0.0.5 -Dapp.voicepage=127.0.0.6)
if [ "$(uname -m)" = x86_64 ]; then
  args+=(-Drobolectric.graphicsMode=NATIVE -Dapp.shot="$PWD/target/start.png")
else
  echo "No screenshot on $(uname -m): the pinned Robolectric native runtime draws on x86_64 only."
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "${args[@]}"
cat target/start.txt

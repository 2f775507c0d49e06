#!/bin/bash
# Starts and stops the servers the app talks to, on loopback, in place of its own servers (not part of this
# project): prosody as the XMPP server (127.0.0.1:5222, config stubs/prosody/prosody.cfg.lua) and
# stubs/qive/backend/QiveBackend.java as the HTTP backend and static-map service (127.0.0.1:80).
# Run the app with -Dqive.host=127.0.0.1 -Dqive.map.host=127.0.0.1 to use them.
#
#   stubs/servers.sh start    start both (if not running) and wait until both ports answer
#   stubs/servers.sh stop     stop both
#
# Their data, pid files and logs go to $QIVE_SERVERS_DIR (default: target/servers).
set -u
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export QIVE_SERVERS_DIR=${QIVE_SERVERS_DIR:-$ROOT/target/servers}
PROSODY_PID=$QIVE_SERVERS_DIR/prosody/prosody.pid
BACKEND_PID=$QIVE_SERVERS_DIR/backend.pid

running() { [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# wait_port PORT PIDFILE NAME LOG: until the port accepts a connection, 30 s at most.
wait_port() {
    for _ in $(seq 1 300); do
        if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        if [ -s "$2" ] && ! running "$2"; then break; fi
        sleep 0.1
    done
    echo "$3 did not start on 127.0.0.1:$1; see $4" >&2
    return 1
}

stop_one() {
    if running "$1"; then
        local pid; pid=$(cat "$1")
        kill "$pid"
        for _ in $(seq 1 100); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
        echo "stopped $2 (pid $pid)"
    fi
    rm -f "$1"
}

case "${1:-}" in
start)
    mkdir -p "$QIVE_SERVERS_DIR/prosody" "$QIVE_SERVERS_DIR/backend"
    if ! running "$PROSODY_PID"; then
        nohup prosody --config "$ROOT/stubs/prosody/prosody.cfg.lua" -F > "$QIVE_SERVERS_DIR/prosody.out" 2>&1 < /dev/null &
        echo $! > "$PROSODY_PID"
    fi
    if ! running "$BACKEND_PID"; then
        nohup java "$ROOT/stubs/qive/backend/QiveBackend.java" 80 "$QIVE_SERVERS_DIR/backend" > "$QIVE_SERVERS_DIR/backend.log" 2>&1 < /dev/null &
        echo $! > "$BACKEND_PID"
    fi
    wait_port 5222 "$PROSODY_PID" prosody "$QIVE_SERVERS_DIR/prosody.out and $QIVE_SERVERS_DIR/prosody/prosody.log" || exit 1
    wait_port 80 "$BACKEND_PID" QiveBackend "$QIVE_SERVERS_DIR/backend.log" || exit 1
    echo "prosody on 127.0.0.1:5222 (pid $(cat "$PROSODY_PID")), QiveBackend on 127.0.0.1:80 (pid $(cat "$BACKEND_PID")), data in $QIVE_SERVERS_DIR"
    ;;
stop)
    stop_one "$BACKEND_PID" QiveBackend
    stop_one "$PROSODY_PID" prosody
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac

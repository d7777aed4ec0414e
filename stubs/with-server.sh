#!/usr/bin/env bash
# Stands in for the app's remote services while a command runs: starts the local stub server
# (stubs/StubServer.java on 127.0.0.1:80 and :443), runs the command, then stops the server.
#
# Usage, from the repo root (needs root for ports 80/443):
#   bash stubs/with-server.sh <command...>
# Exits with the command's status. Key material is made at run time under target/stub-server/:
#   server.p12 (server key, storepass changeit), trust.p12 (trust store, storepass changeit),
#   server.pem (the certificate, e.g. for curl --cacert). Server log: target/stub-server/server.log
set -u

if [ "$#" -eq 0 ]; then
    echo "usage: bash stubs/with-server.sh <command...>" >&2
    exit 2
fi

dir=target/stub-server
mkdir -p "$dir" || exit 1

if [ ! -f "$dir/server.p12" ]; then
    rm -f "$dir/trust.p12" "$dir/server.pem"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=push.example" -ext "SAN=dns:push.example" \
        -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit >/dev/null 2>&1 \
        || { echo "with-server: keytool could not create $dir/server.p12" >&2; rm -f "$dir/server.p12"; exit 1; }
fi
if [ ! -f "$dir/trust.p12" ] || [ ! -f "$dir/server.pem" ]; then
    rm -f "$dir/trust.p12" "$dir/server.pem"
    keytool -exportcert -rfc -alias stub -keystore "$dir/server.p12" -storetype PKCS12 \
        -storepass changeit -file "$dir/server.pem" >/dev/null 2>&1 \
    && keytool -importcert -noprompt -alias stub -file "$dir/server.pem" \
        -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit >/dev/null 2>&1 \
    || { echo "with-server: keytool could not create $dir/trust.p12" >&2; rm -f "$dir/trust.p12" "$dir/server.pem"; exit 1; }
fi

# Succeeds when something answers HTTP on 127.0.0.1:80.
answers() {
    if command -v curl >/dev/null 2>&1; then
        curl -s -o /dev/null --max-time 2 http://127.0.0.1/v1/gcm/device
    else
        (exec 3<>/dev/tcp/127.0.0.1/80 \
            && printf 'GET /v1/gcm/device HTTP/1.0\r\nHost: push.example\r\n\r\n' >&3 \
            && head -c 12 <&3 | grep -q '^HTTP/') 2>/dev/null
    fi
}

if answers; then
    echo "with-server: port 80 is already taken (a stub server from an earlier run still going?); stop it first" >&2
    exit 1
fi

java stubs/StubServer.java stubs/server-data.json "$dir/server.p12" changeit >"$dir/server.log" 2>&1 &
server_pid=$!

stop_server() {
    kill "$server_pid" 2>/dev/null && wait "$server_pid" 2>/dev/null
}
trap stop_server EXIT
trap 'exit 130' INT
trap 'exit 143' TERM

deadline=$((SECONDS + 60))
while [ "$SECONDS" -lt "$deadline" ]; do
    if ! kill -0 "$server_pid" 2>/dev/null; then
        echo "with-server: stub server exited during start-up (port 80/443 taken?); log $dir/server.log:" >&2
        tail -n 20 "$dir/server.log" >&2
        exit 1
    fi
    answers && break
    sleep 0.5
done
if ! answers; then
    echo "with-server: stub server did not answer on port 80 within 60 s; see $dir/server.log" >&2
    exit 1
fi

"$@"
status=$?
exit "$status"

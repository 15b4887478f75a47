#!/usr/bin/env bash
# Runs a command with the stand-in server (stubs/server) listening on 127.0.0.1:443, then stops it:
#   bash stubs/with-server.sh <command...>
# Makes target/stubs/ when missing: the Gson jar, a TLS key for the three server names
# (server.jks), the trust store the app's JVM uses (truststore.jks) and the certificate as PEM
# (server.pem, for curl --cacert). Compiles the server, starts it (log: target/stubs/server.log),
# runs the command where it was called from and exits with the command's status.
set -u
root="$(cd "$(dirname "$0")/.." && pwd)"
dir="$root/target/stubs"
mkdir -p "$dir"

if [ ! -f "$dir/gson-2.10.1.jar" ]; then
    (cd "$root" && mvn -B -q dependency:copy -Dartifact=com.google.code.gson:gson:2.10.1 -DoutputDirectory="$dir") || exit 1
fi
if [ ! -f "$dir/truststore.jks" ]; then
    rm -f "$dir/server.jks" "$dir/server.pem"
    keytool -genkeypair -keystore "$dir/server.jks" -storepass changeit -keypass changeit -alias server \
        -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=backend.example" \
        -ext "SAN=dns:backend.example,dns:signalr-hub.example,dns:maps.googleapis.com,ip:127.0.0.1" || exit 1
    keytool -exportcert -rfc -keystore "$dir/server.jks" -storepass changeit -alias server -file "$dir/server.pem" || exit 1
    keytool -importcert -noprompt -keystore "$dir/truststore.jks" -storepass changeit -alias server \
        -file "$dir/server.pem" || exit 1
fi

rm -rf "$dir/classes"
javac -d "$dir/classes" -cp "$dir/gson-2.10.1.jar" "$root"/stubs/server/*.java || exit 1

java -cp "$dir/classes:$dir/gson-2.10.1.jar" StubServer "$root/stubs/server/data.json" "$dir/server.jks" changeit \
    > "$dir/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT

for _ in $(seq 1 100); do
    grep -q "listening" "$dir/server.log" && break
    if ! kill -0 $server 2>/dev/null; then
        echo "The stand-in server did not start:" >&2
        cat "$dir/server.log" >&2
        exit 1
    fi
    sleep 0.2
done

"$@"

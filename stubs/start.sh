# Starts the stand-in photo service (stubs/PhotoService.java) in the background, unless one already
# answers, and waits until it answers. Makes its key store, trust store and hosts file in
# target/stub when missing. Maven runs it before the tests; the server stops when the process
# that ran this script (Maven) ends, or on `kill $(cat target/stub/pid)`.
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stub PW=stubpass
mkdir -p $D
if [ ! -f $D/server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.instagram.com \
    -ext SAN=dns:api.instagram.com,dns:localhost -storetype PKCS12 -keystore $D/server.p12 \
    -storepass $PW -keypass $PW
  keytool -exportcert -rfc -alias stub -keystore $D/server.p12 -storepass $PW -file $D/stub.pem
  keytool -importcert -noprompt -alias stub -file $D/stub.pem -storetype PKCS12 -keystore $D/trust.p12 -storepass $PW
fi
{ cat /etc/hosts; echo "127.0.0.1 api.instagram.com"; } > $D/hosts
answers() { curl -sk -o /dev/null --resolve api.instagram.com:443:127.0.0.1 https://api.instagram.com/v1/users/self; }
if ! answers; then
  (exec java -Djava.awt.headless=true stubs/PhotoService.java stubs/service-data.txt $D/server.p12 $PW "${1:-$PPID}" \
    > $D/server.log 2>&1 < /dev/null) &
  echo $! > $D/pid
  for _ in $(seq 100); do answers && exit 0; sleep 0.2; done
  cat $D/server.log; exit 1
fi

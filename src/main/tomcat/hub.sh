#!/bin/sh
# Starts or stops the hub in Apache Tomcat 9 (taken from Maven Central) with the built webapp
# unpacked. Run from the repository root after `mvn -B -DskipTests package`:
#   sh src/main/tomcat/hub.sh start|stop|run
# Ports: HUB_HTTP_PORT (8080), HUB_SSL_PORT (8443), HUB_SHUTDOWN_PORT (8005).
set -e
ROOT=$(pwd)
TOMCAT_VERSION=9.0.98
CONF="$ROOT/src/main/tomcat/conf"
export CATALINA_HOME="$ROOT/target/apache-tomcat-$TOMCAT_VERSION"
export CATALINA_BASE="$ROOT/target/hub-tomcat"
WEBAPP=$(ls -d "$ROOT"/target/mashuphub-*/ 2>/dev/null | head -1)
[ -n "$WEBAPP" ] || { echo "no built webapp: run mvn -B -DskipTests package first" >&2; exit 1; }

if [ ! -d "$CATALINA_HOME" ]; then
  mvn -B -q -ntp dependency:unpack -Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:zip \
    -DoutputDirectory="$ROOT/target"
fi
mkdir -p "$CATALINA_BASE/conf" "$CATALINA_BASE/logs" "$CATALINA_BASE/temp" "$CATALINA_BASE/webapps" "$CATALINA_BASE/work"
cp "$CATALINA_HOME/conf/web.xml" "$CATALINA_HOME/conf/logging.properties" "$CATALINA_BASE/conf/"
cp "$CONF/server.xml" "$CATALINA_BASE/conf/"
[ -f "$CATALINA_BASE/conf/tomcat-users.xml" ] || cp "$CONF/tomcat-users.xml" "$CATALINA_BASE/conf/"
KEYSTORE="$CATALINA_BASE/conf/hub.p12"
[ -f "$KEYSTORE" ] || keytool -genkeypair -alias hub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=localhost" -storetype PKCS12 -keystore "$KEYSTORE" -storepass changeit -keypass changeit

export CATALINA_PID="$CATALINA_BASE/tomcat.pid"
export JAVA_OPTS="$JAVA_OPTS -Dhub.http.port=${HUB_HTTP_PORT:-8080} -Dhub.ssl.port=${HUB_SSL_PORT:-8443} \
 -Dhub.shutdown.port=${HUB_SHUTDOWN_PORT:-8005} -Dhub.keystore=$KEYSTORE -Dhub.webapp=$WEBAPP"
exec sh "$CATALINA_HOME/bin/catalina.sh" "${1:-start}"

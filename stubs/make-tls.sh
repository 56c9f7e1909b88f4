#!/usr/bin/env bash
# Makes the stand-in account service's self-signed key pair and the trust store the app's JVM is
# given (-Djavax.net.ssl.trustStore), so that HTTPS to the names of stubs/hosts is trusted here.
set -euo pipefail
DIR=${1:?output directory}
mkdir -p "$DIR"
rm -f "$DIR/account-service.p12" "$DIR/truststore.p12" "$DIR/account-service.crt"
keytool -genkeypair -alias account-service -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname "CN=api.app-backend.example" -ext "SAN=dns:api.app-backend.example,dns:localhost" \
  -keystore "$DIR/account-service.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias account-service -keystore "$DIR/account-service.p12" -storepass changeit \
  -file "$DIR/account-service.crt"
keytool -importcert -alias account-service -file "$DIR/account-service.crt" \
  -keystore "$DIR/truststore.p12" -storetype PKCS12 -storepass changeit -noprompt

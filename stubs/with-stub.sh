#!/usr/bin/env bash
# Starts the sign-in stand-in (stubs/SignInServer.java) on 127.0.0.1:443 with a fresh self-signed certificate
# for api.service-provider.example, runs the given command, then stops the stand-in. The pom's surefire settings
# point the app's host at this machine (stubs/hosts) and trust that certificate (target/trust.p12).
set -e
cd "$(dirname "$0")/.."
mkdir -p target && rm -f target/stub.p12 target/trust.p12
keytool -genkeypair -keystore target/stub.p12 -storepass changeit -alias stub -keyalg RSA -validity 30 \
  -dname CN=api.service-provider.example -ext san=dns:api.service-provider.example 2>/dev/null
keytool -exportcert -keystore target/stub.p12 -storepass changeit -alias stub -rfc -file target/stub.pem 2>/dev/null
keytool -importcert -noprompt -keystore target/trust.p12 -storepass changeit -alias stub -file target/stub.pem 2>/dev/null
java stubs/SignInServer.java target/stub.p12 changeit & stub=$!
trap 'kill $stub' EXIT
until (: </dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $stub; sleep 0.5; done
"$@"

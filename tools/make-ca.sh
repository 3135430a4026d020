#!/bin/bash
# Makes src/main/assets/ca.pfx: the CA that signs the identities CertManager.createNewCSId creates.
# A PKCS12 store with one entry (self-signed CA certificate + private key); the store and the key share
# the password given as $1, which must equal the string resource ca_pfx_password (strings_certs.xml).
# Legacy PKCS12 encryption keeps the file readable by older Android key stores.
set -e
cd "$(dirname "$0")/.."
pwd=${1:-$(sed -n 's:.*name="ca_pfx_password"[^>]*>\(.*\)</string>.*:\1:p' src/main/res/values/strings_certs.xml)}
out=src/main/assets/ca.pfx
rm -f "$out"
keytool -J-Dkeystore.pkcs12.legacy -genkeypair -noprompt -storetype PKCS12 -keystore "$out" \
	-storepass "$pwd" -keypass "$pwd" -alias ca -keyalg RSA -keysize 2048 -sigalg SHA256withRSA \
	-validity 36500 -dname "CN=Security Users CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign
keytool -list -storetype PKCS12 -keystore "$out" -storepass "$pwd"

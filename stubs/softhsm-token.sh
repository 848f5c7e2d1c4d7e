#!/usr/bin/env bash
# Stand-in for the hardware signing token: a SoftHSM2 token (Debian package softhsm2) reached through
# the same PKCS#11 code path as the device. Usage: softhsm-token.sh DIR PIN
# Writes DIR/softhsm2.conf (export SOFTHSM2_CONF=DIR/softhsm2.conf before loading the library),
# initializes the token "firma" with PIN and puts an RSA 2048 key with a self-signed certificate in it.
# A token already made in DIR is kept.
set -euo pipefail
dir=$(mkdir -p "$1" && cd "$1" && pwd)
pin=$2
lib=/usr/lib/softhsm/libsofthsm2.so
[ -f "$dir/softhsm2.conf" ] && exit 0
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf.tmp"
export SOFTHSM2_CONF=$dir/softhsm2.conf.tmp
softhsm2-util --init-token --free --label firma --pin "$pin" --so-pin "so-$pin" > /dev/null
printf 'name=firma\nlibrary=%s\n' "$lib" > "$dir/pkcs11.cfg"
keytool -genkeypair -alias firma -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
    -dname "CN=Juan Perez, GIVENNAME=Juan, SURNAME=Perez, SERIALNUMBER=CI1234567, OU=Firma Digital, O=Jalsadex, C=PY" \
    -keystore NONE -storetype PKCS11 -storepass "$pin" \
    -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg"
mv "$dir/softhsm2.conf.tmp" "$dir/softhsm2.conf"

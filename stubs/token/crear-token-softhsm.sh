#!/usr/bin/env bash
# Makes a PKCS#11 token for trying the token option: a SoftHSM2 token (Debian's softhsm2) kept in a
# folder of its own, into which the key and certificate of each .p12 are imported with JDK keytool.
#   crear-token-softhsm.sh <carpeta> <pin> <clave-p12> <archivo.p12>...
# Programs that use the token need SOFTHSM2_CONF=<carpeta>/softhsm2.conf in their environment.
set -eu
dir=$(mkdir -p "$1" && cd "$1" && pwd); pin=$2; clave=$3; shift 3
lib=${SOFTHSM2_LIB:-/usr/lib/softhsm/libsofthsm2.so}
mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
printf 'name=SoftHSM\nlibrary=%s\nslotListIndex=0\n' "$lib" > "$dir/pkcs11.cfg"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label firma --so-pin "$pin" --pin "$pin" >/dev/null
for p12 in "$@"; do
  alias=$(keytool -list -storetype PKCS12 -keystore "$p12" -storepass "$clave" | awk -F', ' '/PrivateKeyEntry/{print $1; exit}')
  keytool -importkeystore -noprompt -srcstoretype PKCS12 -srckeystore "$p12" -srcstorepass "$clave" \
    -srcalias "$alias" -destalias "$(basename "$p12" .p12)" -deststoretype PKCS11 -deststorepass "$pin" \
    -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg" >/dev/null
done
echo "token en $dir ($#): export SOFTHSM2_CONF=$SOFTHSM2_CONF"

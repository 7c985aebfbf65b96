#!/usr/bin/env bash
# Makes a test signing certificate as a user gets it from an issuer: a .p12 with an RSA key and a
# certificate signed by a local test CA (made in a temporary folder), carrying a certificate policy
# OID that Utils.getPoliticaMapping knows and the holder's data in the subject.
# An empty <oid-politica> ("") leaves the policy out, for a certificate whose policy cannot be read.
#   crear-certificado.sh <salida.p12> <clave> "<NOMBRES APELLIDO1 APELLIDO2>" <oid-politica> [cedula] [emisor]
set -eu
p12=$1; clave=$2; cn=$3; oid=$4; cedula=${5:-0102030405}; emisor=${6:-AC PRUEBA SECURITY DATA}
mkdir -p "$(dirname "$p12")"; dir=$(mktemp -d); trap 'rm -rf "$dir"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/C=EC/O=Entidad de Certificacion de Prueba/CN=$emisor" \
  -keyout "$dir/ca.key" -out "$dir/ca.crt" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj "/C=EC/O=Usuario de Aduana/serialNumber=$cedula/CN=$cn" \
  -keyout "$dir/u.key" -out "$dir/u.csr" 2>/dev/null
printf 'keyUsage=critical,digitalSignature,nonRepudiation\n%s\n' "${oid:+certificatePolicies=$oid}" > "$dir/ext"
openssl x509 -req -in "$dir/u.csr" -CA "$dir/ca.crt" -CAkey "$dir/ca.key" -CAcreateserial -days 730 \
  -extfile "$dir/ext" -out "$dir/u.crt" 2>/dev/null
openssl pkcs12 -export -inkey "$dir/u.key" -in "$dir/u.crt" -certfile "$dir/ca.crt" -name firma \
  -passout "pass:$clave" -out "$p12"
echo "$p12: $cn, politica $oid, emisor $emisor"

/*
 * Builds the attribute lists to read back from a found object, one list per PKCS11SearchKey
 * selector, so a single int picks both what to search for and what to read.
 */
package ec.gov.informatica.firmadigital.p11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class PKCS11ViewKey {
    /**
     * Each CK_ATTRIBUTE carries only its type, so the array is a request template whose values the
     * token fills in; an unknown selector returns null.
     */
    public static CK_ATTRIBUTE[] getKey(int template) {
        CK_ATTRIBUTE[] attributes = null;

        if (template == PKCS11SearchKey.DATA) {
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE) };
        } else if (template == PKCS11SearchKey.PRIKEY) {
            // For private keys only labels, identifiers and usage flags are requested, no key
            // material; CKA_SENSITIVE tells whether the token lets the key value out at all.
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SENSITIVE),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SIGN),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_UNWRAP),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_DECRYPT),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE) };
        } else if (template == PKCS11SearchKey.PUBKEY) {
            // The modulus and public exponent are read, which is enough to rebuild the RSA public
            // key.
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_WRAP),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ENCRYPT),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_MODULUS),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VERIFY),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PUBLIC_EXPONENT) };
        } else if (template == PKCS11SearchKey.CERT) {
            // CKA_VALUE of a certificate object holds its encoded X.509 certificate.
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_LABEL),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_SUBJECT),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_ID),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_PRIVATE),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE) };
        }

        return attributes;
    }
}

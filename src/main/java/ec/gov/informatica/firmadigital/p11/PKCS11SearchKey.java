/*
 * Builds PKCS#11 search templates that choose which object class to look for, selected by the int
 * constants 0 to 3 that PKCS11ViewKey also uses. The key templates also require key type RSA, and
 * the certificate template requires X.509. Any other selector value returns null.
 */
package ec.gov.informatica.firmadigital.p11;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class PKCS11SearchKey {
    /**
     * Plain ints rather than an enum, so any int can be passed, and unknown values fall through to
     * null.
     */
    public static int DATA = 0;
    public static int CERT = 1;
    public static int PUBKEY = 2;
    public static int PRIKEY = 3;

    public static CK_ATTRIBUTE[] getSearchKey(int template) {
        CK_ATTRIBUTE[] attributes = null;

        if (template == DATA) {
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_DATA) };
        } else if (template == PRIKEY) {
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PRIVATE_KEY),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA) };
        } else if (template == PUBKEY) {
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_PUBLIC_KEY),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_KEY_TYPE, PKCS11Constants.CKK_RSA) };
        } else if (template == CERT) {
            attributes = new CK_ATTRIBUTE[] { new CK_ATTRIBUTE(PKCS11Constants.CKA_CLASS, PKCS11Constants.CKO_CERTIFICATE),
                    new CK_ATTRIBUTE(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509) };
        }

        return attributes;
    }
}

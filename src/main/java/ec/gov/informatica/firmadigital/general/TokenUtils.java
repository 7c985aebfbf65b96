package ec.gov.informatica.firmadigital.general;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * Elige de un KeyStore (archivo o token) el certificado de firma y su llave privada.
 */
public class TokenUtils {

    private X509Certificate usedCert;
    private PrivateKey privateKey;

    /**
     * Toma la primera entrada con llave privada cuyo certificado sirve para firmar (uso de llave
     * digitalSignature o nonRepudiation, o sin extension de uso); si ninguna sirve, la primera
     * entrada con llave privada.
     */
    public void selectCorrectCertificate(KeyStore keyStore, String password) throws Exception {
        usedCert = null;
        privateKey = null;
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.isKeyEntry(alias)) {
                continue;
            }
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            boolean[] usos = cert.getKeyUsage();
            boolean firma = usos == null || usos[0] || usos[1];
            if (usedCert == null || firma) {
                usedCert = cert;
                privateKey = (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
                if (firma) {
                    return;
                }
            }
        }
        if (usedCert == null) {
            throw new Exception("No existe un certificado con llave privada en el almacen");
        }
    }

    public X509Certificate getUsedCert() {
        return usedCert;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}

package ec.gov.informatica.firmadigital.general;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Lee los atributos de un nombre distinguido X.500 (sujeto o emisor de un certificado).
 */
public class X500PrincipalHelper {

    private final X500Principal principal;

    public X500PrincipalHelper(X500Principal principal) {
        this.principal = principal;
    }

    /**
     * Devuelve el Common Name (CN), o null si el nombre no lo tiene.
     */
    public String getCN() {
        try {
            for (Rdn rdn : new LdapName(principal.getName(X500Principal.RFC2253)).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

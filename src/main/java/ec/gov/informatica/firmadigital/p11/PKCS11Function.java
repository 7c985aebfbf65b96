/*
 * Adds the slot chosen at login and turns the open token into a Java KeyStore through a SunPKCS11
 * provider configured from the stored library path and slot.
 */
package ec.gov.informatica.firmadigital.p11;

import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class PKCS11Function extends PKCS11BasicFunction {

   protected long slotId;

    public KeyStore getKeyStore(){
      return this.ks;
    }
    public void loadKeyStore()
    {
      ks = (KeyStore) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
				    // Inline provider configuration; the "--" prefix tells configure it is
				    // content, not a file name.
				    String slotDescription = "name=TypicalHSM\nlibrary=" +libraryPath+"\nslot="+Long.toString(slotId)+"\n";
				    try {
				        p11provider = Security.getProvider("SunPKCS11").configure("--" + slotDescription);
				        // Removes any provider with the same name first, since addProvider does
				        // not replace an installed one.
				        Security.removeProvider(p11provider.getName());

				        Security.addProvider(p11provider);
				        KeyStore.PasswordProtection pp= new KeyStore.PasswordProtection(pinpasswd.toCharArray());
				        KeyStore keyStore = KeyStore.getInstance("PKCS11");
				        keyStore.load(null,pp.getPassword());
				        return keyStore ;
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }


				return null ;
				}
    });

		}
}

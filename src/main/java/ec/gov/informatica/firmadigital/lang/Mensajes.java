/*
 * Serves localized message text from one resource bundle, loaded once for the locale held in
 * OsInfo; both lookups return "nullkey" when a key can't be read, but only getById prints the
 * error.
 */
package ec.gov.informatica.firmadigital.lang;

import ec.gov.informatica.firmadigital.general.OsInfo;

import java.util.ResourceBundle;

public class Mensajes
{
   private static ResourceBundle  file;

   static { //inicialize file idioma
      // Runs on first use of the class, so OsInfo.locale must already be set by then.
      file = ResourceBundle.getBundle("ec.gov.informatica.firmadigital.lang.config-FirmaDigitalEDoc", OsInfo.locale);
   }

   public static String getById( String key )
   {
      try {
         return file.getString(key);
      } catch(Exception e) {e.printStackTrace();  return "nullkey";}
   }

   public static String getId( String key )
   {
      try {
         return file.getString(key);
      } catch(Exception e) { return "nullkey";}
   }

   public static void main( String[] args){
      System.out.println("OsInfo.locale:"+ OsInfo.locale);
      System.out.println("tab1.location.hsm:"+Mensajes.getById("tab1.location.hsm"));
   }
}

/*
 * Finds, lists, deletes and prints objects on a token through the session that a subclass opens.
 * get finds one object by label or ID, gets returns every handle of an object class, remove
 * destroys what get finds, and showList prints each object's attributes. All of them use p11 and
 * sessionHandle from the fields, so a logged-in session must exist first. Every search runs
 * FindObjectsInit, FindObjects and FindObjectsFinal, and Final is also attempted after an error.
 * The search template and attribute arrays are fields rebuilt on each call, so calls on one
 * instance share them.
 */
package ec.gov.informatica.firmadigital.p11;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.util.ArrayList;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11BasicFunction  {
  protected String libraryPath = null;
  protected String tokenName = null;
  protected String exception =null;
  protected PKCS11 p11 = null;
  /**
   * -1 means no open session; close in the subclass resets it to this.
   */
  protected long sessionHandle = -1;
  /**
   * Limit for the single C_FindObjects call that get and gets make, so objects past the first 100
   * are never seen.
   */
  protected long MAX_HANDLE_ARRAY = 100;
  /**
   * Template restricting a search to one object class, set per call from PKCS11SearchKey.
   */
  protected CK_ATTRIBUTE[] keyword = null;
  /**
   * Attributes read from each found object: one in get, the PKCS11ViewKey set in showList.
   */
  protected CK_ATTRIBUTE[] attributes = null;
  protected String pinpasswd = null;
  protected Provider p11provider = null;
  protected KeyStore ks= null;
  protected int type=0;
  protected Object key=null;
  /**
   * P11AccessManager.init clears this list and certList, when present, before each connect.
   */
  protected ArrayList aliasList=null;
  protected ArrayList certList=null;
  protected ArrayList certIdList = new ArrayList();

  /**
   * type, key por object privado
   * @param type
   * @param key
   * @return handle
   * @throws PKCS11Exception
   * @throws IOException
   */
  public  long get(int  type,Object key) throws  PKCS11Exception,IOException {
	// Returns the first matching handle, or -1 when nothing matches. A String key is compared with
	// CKA_LABEL, and any other key is cast to byte[] and compared with CKA_ID.
	this.type =type;
	this.key=key;
     return ((Long)AccessController.doPrivileged(new PrivilegedAction (){
			public Object run () {

				long handle = -1;

			  try {
				    /*Creamos la lista de keyword de busqueda */
				  keyword = PKCS11SearchKey.getSearchKey(type);
				  // Only the object class is filtered by the token; the label or ID match is done
				  // below in Java.
				  p11.C_FindObjectsInit(sessionHandle, keyword);
				   /* Vamos a tomar un ATTRIBUTE especial para el search */
				  attributes = new CK_ATTRIBUTE[1];
				   /* Si es un objeto data el search se hace por label */


			    if (type==PKCS11SearchKey.DATA && !(key instanceof String))
			    throw new Exception ("Key is not String object!! PKCS11 Data Objects search only with String Label");

			   // This check runs after FindObjectsInit, so the catch block's FindObjectsFinal ends
			   // that search.
			   if (key instanceof String)
					  attributes[0] = new CK_ATTRIBUTE(3L); // CKA_LABEL

				else
				   attributes[0] = new CK_ATTRIBUTE(258L); // CKA_ID

				      long[] handles = null;
					/* Busqueda hasta maximo (MAX_HANDLE_ARRAY) objetos */
					handles = p11.C_FindObjects(sessionHandle, MAX_HANDLE_ARRAY);
					byte[] bb = null;
					char[] cc = null;

					/* Recorremos los handles para sacar los atributos */
					for (int i = 0; i < handles.length; i++) {
					     // The one-element attributes array is overwritten for each handle.
					     p11.C_GetAttributeValue(sessionHandle, handles[i], attributes);
					     if (key instanceof String) {


                          String label = new String((char[])attributes[0].pValue);
                           // Labels come back as char[]; compareTo of 0 is an exact,
                           // case-sensitive match.
                           if (((String)key).compareTo(label) == 0) {
                        	   handle = handles[i];
                                break;
                                }

                          }
                            else{
                                 if (attributes[0].pValue!=null){
                                  bb = (byte[])attributes[0].pValue;
                                  if (bb!= null){

                  		 			   // The loop stops at the first handle whose encoded ID
                  		 			   // equals the encoded key.
                  		 			   if (Hex.encode( (byte[])key).equals(Hex.encode(bb))){
                  		   			      handle= handles[i];
                     		   	    	    break;
                			      		  }
                                  }
                				}
						} //else
   					} //for
                   // Also reached when break leaves the loop early.
                   p11.C_FindObjectsFinal(sessionHandle);
			  }catch (Exception ex){
		 		ex.printStackTrace();
		 		// Ends the search that the error left open, or the session refuses the next one.
		 		try { p11.C_FindObjectsFinal(sessionHandle); } catch (Exception e) { }
		 		// Every failure, including a wrong key type, reaches the caller as this unchecked
		 		// exception.
		 		throw new P11Exception(ex);
			  }

		  // Boxed because PrivilegedAction.run returns Object; the caller unboxes it.
		  return new Long(handle);
		}//run
		})).longValue();


	}


  /**
   *
   * @param type
   * @return arreglo de handles
   * @throws PKCS11Exception
   * @throws IOException
   */
  public  long[] gets(int type) throws  PKCS11Exception,IOException {
	// Returns the handles of every object of the type, up to MAX_HANDLE_ARRAY, in the order the
	// token reports them.
	this.type =type;

    Long[] found = (Long[])AccessController.doPrivileged(new PrivilegedAction (){
			public Object run () {
                  Long[] lhandles = null;
			      long[] handles = null;

			  try {
				    /*Creamos la lista de keyword de busqueda */
				  keyword = PKCS11SearchKey.getSearchKey(type);
				  p11.C_FindObjectsInit(sessionHandle, keyword);
				      /* Busqueda hasta maximo (MAX_HANDLE_ARRAY) objetos */
					handles = p11.C_FindObjects(sessionHandle, MAX_HANDLE_ARRAY);
                    // Called right after the single fetch, so the session is free before any
                    // result is used.
                    p11.C_FindObjectsFinal(sessionHandle);
			  }catch (Exception ex){
		 		ex.printStackTrace();
		 		// Ends the search that the error left open, or the session refuses the next one.
		 		try { p11.C_FindObjectsFinal(sessionHandle); } catch (Exception e) { }
		 		throw new P11Exception(ex);
			  }
			  // Boxed to pass out of run(), which returns Object, and copied back into primitives
			  // below.
			  lhandles = new Long[handles.length];
         	for(int i=0; i<handles.length; ++i) {
		            lhandles[i] = new Long(handles[i]);
	            }
				   handles = null;

		  return lhandles;

		}

		});

    long[] result = new long[found.length];
    for(int i=0; i<found.length; ++i) {
        result[i] = found[i];
    }
    return result;

	}


/**
 * remover por tipo
 *
 * @param type integer
 * @param key clave del objeto
 */
public void remove(int type,Object key){
	// Finds the object through get and destroys it. No match (-1) or handle 0, which PKCS#11
	// reserves as invalid, leaves the token unchanged.
	this.type=type;
	this.key=key;
	AccessController.doPrivileged(new PrivilegedAction (){
			public Object run () {
				   try {
					   long handle = get(type,key);
					   System.out.println("remove PKCS11BasicFunction : "+handle);
				          if (handle == -1 || handle == 0)
				        	  return null;
                    // get has already finalized its search, so the session accepts this operation.
                    p11.C_DestroyObject(sessionHandle,handle);
				   } catch (Exception ex) {
						ex.printStackTrace();
						throw new P11Exception(ex);
				   }
                return null;
               }
	});
}

/**
 *  Visualiza los objetos del tipo indicado
 *  @param type int
 */
public void showList(int type){
	// Prints each object of the type. The index positions below must follow the order that
	// PKCS11ViewKey.getKey returns for that type. Errors are printed and swallowed, so nothing
	// reaches the caller.
	this.type= type;
        AccessController.doPrivileged(new PrivilegedAction (){
   			public Object run () {
                  try {

			         // Read before gets, which replaces keyword but not attributes, so this set
			         // survives the search.
			         attributes = PKCS11ViewKey.getKey(type);
			         long[] h = gets(type);
                         byte[] bb = null;
			             char[] ll = null;
			             Boolean bool = null;

					/* Recorremos los handles para sacar los atributos */
			       System.out.println("The number of Object: "+h.length);

			       for (int j = 0; j < h.length; j++) {
			    	   System.out.println("==================  #" + (j + 1)+"  ========================");
			           // Refills the same array for each handle, so values are printed before the
			           // next object overwrites them.
			           p11.C_GetAttributeValue(sessionHandle, h[j], attributes);

					/* Traemos los datos de acuerdo al objeto */
					if (type == PKCS11SearchKey.DATA) { //DATA

					      ll = (char[])attributes[0].pValue;
					      printObject(ll,"CKA_LABEL: ");
					      bb = (byte[])attributes[1].pValue;
					      printObject(bb,"CKA_VALUE: ");

					}
					else if (type ==PKCS11SearchKey.PRIKEY) { //PRIVATE KEY



					     ll = (char[])attributes[0].pValue;
					     printObject(ll,"CKA_LABEL: ");
					     bb = (byte[])attributes[1].pValue;
				    	 printObject(bb,"CKA_SUBJECT: ");

                         bb = (byte[])attributes[2].pValue;

				    	 printObject(bb,"CKA_ID: ");
				    	 // Booleans come back as Boolean objects; a null value is skipped by
				    	 // printObject.
				    	 bool =(Boolean)attributes[3].pValue;
				    	 printObject(bool,"CKA_SENSITIVE: ");
				    	 bool = ((Boolean)attributes[4].pValue);
				    	 printObject(bool,"CKA_SIGN: ");
				    	 bool = ((Boolean)attributes[5].pValue);
				    	 printObject(bool,"CKA_UNWRAP: ");
				    	 bool =((Boolean)attributes[6].pValue);
				    	 printObject(bool,"CKA_DECRYPT: ");
				    	 bool =((Boolean)attributes[7].pValue);
                         printObject(bool,"CKA_PRIVATE: ");

					}
					else if (type == PKCS11SearchKey.PUBKEY) {//PUBLIC KEY

					    bb = (byte[])attributes[0].pValue;
					    printObject(bb,"CKA_ID: ");
					    ll = (char[])attributes[1].pValue;
                        printObject(ll,"CKA_LABEL: ");
                        bool = ((Boolean)attributes[2].pValue);
                        printObject(bool,"CKA_WRAP: ");
                        bool =((Boolean)attributes[3].pValue);
                        printObject(bool,"CKA_ENCRYPT: ");
                        bb = (byte[])attributes[4].pValue;
                        printObject(bb,"CKA_MODULUS: ");
                        bb = (byte[])attributes[5].pValue;
                        printObject(bb,"CKA_SUBJECT: ");
                        bool = ((Boolean)attributes[6].pValue);
                        printObject(bool,"CKA_PRIVATE: ");
                        bool = ((Boolean)attributes[7].pValue);
                        printObject(bool,"CKA_VERIFY: ");
                        bb = (byte[])attributes[8].pValue;
						printObject(bb,"CKA_PUBLIC_EXPONENT: ");


					}
			             else if (type == PKCS11SearchKey.CERT) { //CERTIFICATE

	                         ll = (char[])attributes[0].pValue;
	                         printObject(ll,"CKA_LABEL: ");
	                         bb = (byte[])attributes[1].pValue;
	                         printObject(bb,"CKA_SUBJECT: ");
	                         bb = (byte[])attributes[2].pValue;
	                         printObject(bb,"CKA_ID: ");
	                         bool = ((Boolean)attributes[3].pValue);
	                         printObject(bool,"CKA_PRIVATE: ");
		                     bb = (byte[])attributes[4].pValue;
		                     printObject(bb,"CKA_VALUE: ");

				  }

 } //for
	                   } catch (Exception ex) {
		               ex.printStackTrace();

		   }
    return  null ;
    }
    });
}

/**
 * Prints byte[] through Hex.encode, char[] in brackets and Boolean as true/false; null or any
 * other type prints nothing.
 */
private void printObject(Object obj,String name){
    	 if (obj != null){
              if (obj instanceof byte[])
         	    System.out.println(name+ Hex.encode((byte[])obj));
            else if (obj instanceof char[])
                 System.out.println(name+"["+ (new String((char[])obj))+"]");
            else if (obj instanceof java.lang.Boolean)
                System.out.println(name+ ((Boolean)obj));

    	 }

}

}

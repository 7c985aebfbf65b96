/*
 * Keeps one shared PKCS#11 login to a token. init loads the native library, opens a session on the
 * first slot that has a token, and logs in with the PIN. close logs out, finalizes, and resets the
 * inherited fields that searches and key store loading read. init keeps an open session only when
 * the previous call succeeded with the same library path and PIN; otherwise it closes and starts
 * over.
 */
package ec.gov.informatica.firmadigital.p11;

import ec.gov.informatica.firmadigital.general.ShowDialog;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class P11AccessManager extends PKCS11Function {

	private static P11AccessManager pInstance = null;
	private boolean isSuccess = false;

	public boolean isIsSuccess() {
		return this.isSuccess;
	}

	/**
	 * Singleton
	 * 
	 * @return la instancia unica
	 */
	public static synchronized P11AccessManager getInstance() {
		if (pInstance == null)
			pInstance = new P11AccessManager();
		return pInstance;
	}

	/**
	 * Clears cached alias and certificate lists before connecting so they don't outlive a previous
	 * token. Any failure ends in close() and a P11Exception that carries the stored error message.
	 */
	public void init(String libPath, String pinPassword) {
		if (this.aliasList != null)
			this.aliasList.clear();
		if (this.certList != null)
			this.certList.clear();
		final String libraryPathf = libPath;
		final String pinpasswdf = pinPassword;
		try {
			AccessController.doPrivileged(new PrivilegedAction() {

				@Override
				public Object run() throws P11Exception {
					CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();
					args.flags = 2L; // CKF_OS_LOCKING_OK
					long[] slotList = null;
					try {
						// A repeat call with the same library and PIN after a successful init
						// skips all of this, and isSuccess is set true again.
						if (isSuccess == false
								|| libraryPathf.equals(libraryPath) == false
								|| pinpasswdf.equals(pinpasswd) == false) {
							// close() also clears libraryPath and pinpasswd, so they are assigned
							// only after it.
							close();
							if (libraryPathf == null && pinpasswdf == null) {
								throw new Exception(
										"LibraryPath and pin password is null!!!");
							} else if (libraryPathf != null
									&& pinpasswdf == null) {
								throw new Exception(
										"LibraryPath and pin password is null!!!");
							}
							libraryPath = libraryPathf;
							pinpasswd = pinpasswdf;
							// The final false asks the wrapper to call C_Initialize with these
							// args, which allow OS locking.
							p11 = PKCS11.getInstance(libraryPath,
									"C_GetFunctionList", args, false);
							// true asks only for slots with a token present; when there are
							// several tokens, only the first slot is used.
							slotList = p11.C_GetSlotList(true);
							if (slotList == null || slotList.length == 0) {
								throw new Exception("CKR_DEVICE_ERROR");
							}
							slotId = slotList[0];
							System.out.println("selected SlotId: " + slotId);

							// CKF_SERIAL_SESSION | CKF_RW_SESSION
							sessionHandle = p11.C_OpenSession(slotId,
									6L, null,
									null);
							System.out.println("C_OpenSession()");
							// CKU_USER
							p11.C_Login(sessionHandle,
									1L,
									pinpasswd.toCharArray());
							System.out.println("C_Login()");
							// A non-null tokenName later tells close that a login happened and
							// that C_Logout is needed.
							tokenName = getTokenName();
							System.out.println("getTokenName()");
						}
					} catch (Exception ex) {
						System.out.println("-->" + ex.getMessage());
						// Stored before close(), which leaves this field alone, because the outer
						// handler rethrows using it.
						exception = ex.getMessage();
						ex.printStackTrace();
						close();
						isSuccess = false;
						throw new P11Exception(ex);
					}
					isSuccess = true;
					return null;
				}
			});
		} catch (P11Exception pex) {
			// The inner close already set p11 to null and sessionHandle to -1, so this call
			// returns at once.
			this.close();
			System.out.println("-->>" + pex.getMessage());
			throw new P11Exception(this.exception);
		}

	}

	/**
	 * Uses reflection to remove this library's entry from the wrapper's private moduleMap, so a
	 * later PKCS11.getInstance does not hand back the finalized module. Errors are only printed.
	 */
	private void reInitilize() {
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				try {
					System.out.println("reInitializing...");
					Map htTmp = new HashMap();
					Class cl = Class
							.forName("sun.security.pkcs11.wrapper.PKCS11");
					Field fld = cl.getDeclaredField("moduleMap");
					fld.setAccessible(true);
					Map m = (Map) fld.get(p11);
					p11 = (PKCS11) m.get(libraryPath);
					p11 = PKCS11.getInstance(libraryPath, "", null, true);
					System.out.println("m.remove()");
					m.remove(libraryPath);
					p11 = null;
					System.out.println("End reInitilizing");
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return null;
			}
		});
	}

	/**
	 * Takes the manufacturerID line from the text form of C_GetInfo and strips colons and spaces.
	 * An empty result becomes "UNNAME", and a PKCS#11 error stores its message and returns null.
	 */
	public String getTokenName() {
		return (String) AccessController.doPrivileged(new PrivilegedAction() {

			public Object run() {

				String tokenName = null;

				try {
					byte[] bb = null;
					char[] cc = null;
					String Manufacturer = "manufacturerID";
					int init = 0;

					String info = p11.C_GetInfo().toString();
					init = info.indexOf(Manufacturer);
					init = init + Manufacturer.length();
					if (init == -1)
						return "UNNAME";
					else
						tokenName = info.substring(
										init,
										info.indexOf("\n", init));
					// E.g. ": Foo Bar " (the text between the key and the newline) becomes
					// "FooBar".
					tokenName = tokenName.replace(":", "");
					tokenName = tokenName.trim();
					tokenName = tokenName.replace(" ", "");
					tokenName = tokenName.trim();
				} catch (PKCS11Exception e) {
					e.printStackTrace();
					exception = e.getMessage();
					return null;
				}
				if (tokenName == null || tokenName.equals("")) {
					return "UNNAME";
				}
				System.out.println("tokenName" + tokenName);
				return tokenName;

			}

		});
	}

	/**
	 * Returns at once if nothing is open. Otherwise it logs out only when a token name was
	 * recorded, then closes the session, finalizes, and drops the cached module. Each step
	 * swallows its own error so the rest still runs, and the fields are then reset.
	 */
	public void close() {
		if (this.p11 == null && this.sessionHandle == -1) {
			return;
		}
		AccessController.doPrivileged(new PrivilegedAction() {

			@Override
			public Object run() {
				if (p11 != null) {
					if (-1L != sessionHandle) {
						if (tokenName != null) {
							try {
								p11.C_Logout(sessionHandle);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						try {
							p11.C_CloseSession(sessionHandle);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					try {
						p11.C_Finalize(null);

					} catch (Exception e) {
						e.printStackTrace();
					}
					// Must follow C_Finalize, after which the cached module can no longer be used.
					reInitilize();
				}
				libraryPath = null;
				sessionHandle = -1L;
				p11 = null;
				ks = null;
				pinpasswd = null;
				tokenName = null;
				isSuccess = false;
				return null;
			}
		});

	}

	public static void main(String[] args) {
		P11AccessManager p11 = P11AccessManager.getInstance();
		try {
			p11.init("C:/WINDOWS/SysWOW64/bit4ipki.dll", "12345678");
			System.out.println("isIsSuccess():" + p11.isIsSuccess());
			p11.close();
		} catch (Exception ex) {
			p11.close();
			ShowDialog.showExceptionMessage(new JDialog(), ex.toString());
		}

	}

}

/*
 * Opens a logged-in PKCS#11 session through the sun.security.pkcs11 wrapper, closes it again, and
 * prints library, slot and token information. init loads the library, opens a read-write session
 * on slot 0 and logs in as user. The list it returns carries the session handle and the PKCS11
 * object, which close reads back. The query methods use the p11 field that init sets, so init must
 * succeed first, and each returns null if its native call fails.
 */
package ec.gov.informatica.firmadigital.p11;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_INFO;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;
import sun.security.pkcs11.wrapper.PKCS11Exception;

public class PKCS11Init {
	private PKCS11 p11 = null;
	private String libraryPath = null;
	private String pinpasswd = null;
	private String tokenName = null;

	private List param = null;
	/**
	 * Message of the last failure, written inside privileged blocks so that init's outer catch can
	 * rethrow it with the same text.
	 */
	private String exception = null;

	public PKCS11Init() {
	}

	/**
	 * Returns [session as Long, PKCS11, token name, library path, PIN]; close reads positions 0
	 * and 1, so that order must hold.
	 */
	public List init(String libraryPath, String pinpasswd) {
		this.libraryPath = libraryPath;
		this.pinpasswd = pinpasswd;

		Object o = null;

		try {
			o = AccessController.doPrivileged(new PrivilegedAction() {
				@SuppressWarnings("unchecked")
				public Object run() throws P11Exception {
					// get a CK_C_INITIALIZE_ARGS object and update the flags

					CK_C_INITIALIZE_ARGS args = new CK_C_INITIALIZE_ARGS();

					// Lets the library use operating-system locks when it is called from several
					// threads.
					args.flags = PKCS11Constants.CKF_OS_LOCKING_OK;

					// store all parameters
					List list = new ArrayList();

					try {
						try {
							// With the last argument false, the wrapper also calls C_Initialize
							// with args after loading the function list.
							p11 = PKCS11.getInstance(libraryPath, "C_GetFunctionList", args, false);
						} catch (IOException e) {
							// The outer handler keeps the library's message for the P11Exception.
							throw e;
						}

						// get session for actual I/O
						long session = p11.C_OpenSession(0, PKCS11Constants.CKF_SERIAL_SESSION | PKCS11Constants.CKF_RW_SESSION, null, null);

						// Stored before the login, so that close can release the session if the login fails.
						list.add(new Long(session));
						list.add(p11);

						// login to token
						p11.C_Login(session, PKCS11Constants.CKU_USER, pinpasswd.toCharArray());

						// The name comes from library information, not from the token itself; see
						// getTokenName.
						tokenName = getTokenName();

						// store all parameters
						list.add(tokenName);
						list.add(libraryPath);
						list.add(pinpasswd);

						return list;

					} catch (Exception e) {
						e.printStackTrace();

						exception = e.getMessage();

						// If opening the session failed, the list is still empty and close returns
						// at once; otherwise the new session is logged out and closed.
						close(list);

						throw new P11Exception(exception);
					}
				}
			});
		} catch (P11Exception e) {
			throw new P11Exception(exception);
		}

		return (List) o;
	}

	public String getBasicInfo() {
		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Object o = null;

				CK_INFO info = null;

				try {
					info = p11.C_GetInfo();
				} catch (PKCS11Exception e) {
					e.printStackTrace();
					return null;
				}

				return "HSM Basic Info:\n" + info.toString();
			}
		});

		return (String) o;
	}

	/**
	 * Takes the text after "manufacturerID" in the printed CK_INFO up to the next line end and
	 * strips colons and spaces, so "manufacturerID: Foo Bar" gives "FooBar". An empty result
	 * becomes "UNNAME", and a failing C_GetInfo gives null and records the message.
	 */
	public String getTokenName() {
		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Object o = null;
				String name = null;

				String searchwhat = "manufacturerID";
				int index = 0;

				try {
					name = p11.C_GetInfo().toString();

					index = name.indexOf(searchwhat);

					index = index + searchwhat.length();

					if (index == -1) {
						return "UNNAME";
					}

					name = name.substring(index, name.indexOf("\n", index));
					name = name.replace(":", "").trim();
					name = name.replace(" ", "").trim();

				} catch (PKCS11Exception e) {
					e.printStackTrace();

					exception = e.getMessage();

					return null;
				}

				if (name == null || name.equals("")) {
					return "UNNAME";
				} else {
					return name;
				}
			}
		});

		return (String) o;
	}

	public String getSlotInfo() {
		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Object o = null;

				CK_SLOT_INFO info = null;

				try {
					// Slot 0, the same slot init opens its session on.
					info = p11.C_GetSlotInfo(0);
				} catch (PKCS11Exception e) {
					e.printStackTrace();
					return null;
				}

				return "Slot Info\n" + info.toString();
			}
		});

		return (String) o;
	}

	public String getTokenInfo() {
		Object o = AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				Object o = null;

				CK_TOKEN_INFO info = null;

				try {
					info = p11.C_GetTokenInfo(0);
				} catch (PKCS11Exception e) {
					e.printStackTrace();
					return null;
				}

				return "Token Info:\n" + info.toString();
			}
		});

		return (String) o;
	}

	/**
	 * Position 0 must be a Long session handle and position 1 the PKCS11 object, as init stores
	 * them.
	 */
	public void close(List param) {
		if (param == null || param.isEmpty()) {
			return;
		}

		this.param = param;

		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				long session = ((Long) param.get(0)).longValue();
				PKCS11 p11 = (PKCS11) param.get(1);

				// A handle of 0 counts as no session.
				if (session != 0) {
					// A failed logout (as after a refused login) must not keep the session open.
					try {
						p11.C_Logout(session);
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						p11.C_CloseSession(session);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				session = 0;

				return null;
			}
		});
	}

	public static void main(String[] args) {
		PKCS11Init init = new PKCS11Init();

		init.init("C:/Windows/SysWOW64/eTPKCS11.dll", "PIN_PLACEHOLDER");
		System.out.println("-->" + init.getBasicInfo());
		System.out.println("-->" + init.getSlotInfo());
		System.out.println("--Z>" + init.getTokenInfo());

	}
}

/*
 * Unchecked wrapper for PKCS#11 failures, so they can leave PrivilegedAction.run.
 */
package ec.gov.informatica.firmadigital.p11;

public class P11Exception extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public P11Exception(String message) {
		super(message);
	}

	public P11Exception(Throwable cause) {
		super(cause);
	}
}

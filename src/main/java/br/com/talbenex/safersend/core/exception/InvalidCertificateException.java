package br.com.talbenex.safersend.core.exception;

/**
 * Checked: certificate rejected by the validation (chain, validity, revocation, policy or key usage).
 */
public class InvalidCertificateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is kept.
	 */
	public InvalidCertificateException(String message) {
		super(message);
	}
}

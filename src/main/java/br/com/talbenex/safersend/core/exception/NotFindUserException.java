/*
 * Subtype of CertificateException built from a message only, so certificate handlers catch it.
 */
package br.com.talbenex.safersend.core.exception;

import java.security.cert.CertificateException;

public class NotFindUserException extends CertificateException {

	public NotFindUserException(String message) {
		super(message);
	}
}

/*
 * Checked CertificateException subtype taking only a message, caught with other certificate
 * errors.
 */
package br.com.talbenex.safersend.core.exception;

import java.security.cert.CertificateException;

public class NotFindOidException extends CertificateException {

	public NotFindOidException(String message) {
		super(message);
	}
}

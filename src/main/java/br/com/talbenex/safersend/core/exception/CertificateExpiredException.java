/*
 * CertificateException subtype with only a message, so certificate catch blocks handle it.
 */
package br.com.talbenex.safersend.core.exception;

import java.security.cert.CertificateException;

public class CertificateExpiredException extends CertificateException {

	public CertificateExpiredException(String message) {
		super(message);
	}
}

/*
 * Unchecked exception holding just a message, with no cause.
 */
package br.com.talbenex.safersend.core.exception;

public class CantGenerateQRCodeException extends RuntimeException {
	public CantGenerateQRCodeException(String message) {
		super(message);
	}
}

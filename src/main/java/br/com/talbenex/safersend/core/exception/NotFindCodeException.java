/*
 * Runtime exception built from a message alone, without a cause.
 */
package br.com.talbenex.safersend.core.exception;

public class NotFindCodeException extends RuntimeException {
	public NotFindCodeException(String message) {
		super(message);
	}
}

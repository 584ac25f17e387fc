/*
 * Unchecked exception that takes a message but no cause.
 */
package br.com.talbenex.safersend.core.exception;

public class NotAllowedExclusionException extends RuntimeException {
	public NotAllowedExclusionException(String message) {
		super(message);
	}
}

/*
 * Unchecked exception wrapping only a message string, no cause.
 */
package br.com.talbenex.safersend.core.exception;

public class NotFindDatabaseException extends RuntimeException {
	public NotFindDatabaseException(String message) {
		super(message);
	}
}

/*
 * Unchecked exception carrying only a message and no cause.
 */
package br.com.talbenex.safersend.core.exception;

public class CantWriteFileException extends RuntimeException {
	public CantWriteFileException(String message) {
		super(message);
	}
}

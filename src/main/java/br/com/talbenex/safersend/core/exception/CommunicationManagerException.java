/*
 * Checked exception offering the four standard constructors, so callers may pass a message, a
 * cause, both or neither; the fixed serialVersionUID keeps serialized instances compatible after
 * recompiling.
 */
package br.com.talbenex.safersend.core.exception;

public class CommunicationManagerException extends Exception {

    private static final long serialVersionUID = 4345191222794922086L;

    public CommunicationManagerException() {
        super();
    }

    public CommunicationManagerException(String message, Throwable cause) {
        super(message, cause);
    }

    public CommunicationManagerException(String message) {
        super(message);
    }

    public CommunicationManagerException(Throwable cause) {
        super(cause);
    }
}

package br.com.talbenex.safersend.mailgun.exception;

/**
 * Checked error raised when the Mailgun API cannot be reached or the MIME cannot be written.
 */
public class MailgunClientException extends Exception {

	/**
	 * The cause keeps the original IOException or MessagingException so its stack trace is not
	 * lost.
	 */
	public MailgunClientException(String message, Throwable cause) {
		super(message, cause);
	}
}

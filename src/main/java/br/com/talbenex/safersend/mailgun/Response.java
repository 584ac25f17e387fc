/*
 * Immutable holder of one Mailgun HTTP status and body; isOk counts any 2xx code as success.
 */
package br.com.talbenex.safersend.mailgun;

/**
 * HTTP status code and body of a Mailgun API answer.
 */
public class Response {

	private final int code;
	private final String message;

	public Response(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public boolean isOk() {
		// Example: 200 and 299 pass, while 300 and 401 do not.
		return code >= 200 && code < 300;
	}

	public int responseCode() {
		return code;
	}

	public String responseMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "Mailgun Response { code = " + code + ", message = " + message + " }";
	}
}

/*
 * Sends one prepared MIME message per call to the messages.mime endpoint of the sender's domain as
 * multipart form data, then reads back the status and body. Credentials are fixed per instance,
 * while the base URL is shared by all instances through a static field.
 */
package br.com.talbenex.safersend.mailgun.client;

import br.com.talbenex.safersend.core.SaferMimeMessage;
import br.com.talbenex.safersend.mailgun.Response;
import br.com.talbenex.safersend.mailgun.exception.MailgunClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.mail.MessagingException;

/**
 * Posts a ready MIME message to the Mailgun "messages.mime" endpoint of the sender's domain.
 */
public class MailgunClient {

	/**
	 * API base URL; the Spring context sets it from the setting mailgun.api.url.
	 */
	private static String baseUrl = "https://api.mailgun.net/v3";

	private final String apiUser;
	private final String apiKey;

	public MailgunClient(String apiUser, String apiKey) {
		this.apiUser = apiUser;
		this.apiKey = apiKey;
	}

	/**
	 * Affects every client in the JVM, including ones already built, because post reads the static
	 * field on each call.
	 */
	public static void setBaseUrl(String url) {
		baseUrl = url;
	}

	/**
	 * Sends the MIME as multipart/form-data (fields "to" and "message") with basic auth. Any HTTP
	 * answer becomes a Response; only I/O and MIME failures raise MailgunClientException.
	 */
	public Response post(String sender, String recipient, SaferMimeMessage mime) throws MailgunClientException {
		// The domain is the text after the last '@'; with no '@', lastIndexOf gives -1 and the
		// whole sender string becomes the domain.
		String domain = sender.substring(sender.lastIndexOf('@') + 1);
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(baseUrl + "/" + domain + "/messages.mime")
					.openConnection();
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((apiUser + ":" + apiKey).getBytes(StandardCharsets.UTF_8)));
			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			try (OutputStream out = con.getOutputStream()) {
				// The body is streamed in order: the "to" field, the headers of the "message" file
				// part, the raw MIME, then the closing boundary. Each separator needs its CRLF and
				// leading dashes, or the server cannot split the fields.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"to\"\r\n\r\n" + recipient
						+ "\r\n--" + boundary
						+ "\r\nContent-Disposition: form-data; name=\"message\"; filename=\"message.mime\"\r\n"
						+ "Content-Type: message/rfc822\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				mime.writeTo(out);
				out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
			}

			int code = con.getResponseCode();
			// For 4xx and 5xx, HttpURLConnection keeps the body in the error stream, which can be
			// null; in that case the Response body is empty.
			InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				try (InputStream is = in) {
					byte[] buffer = new byte[4096];
					for (int n; (n = is.read(buffer)) > 0;) {
						body.write(buffer, 0, n);
					}
				}
			}
			return new Response(code, body.toString("UTF-8"));
		} catch (IOException | MessagingException e) {
			throw new MailgunClientException("Falha ao enviar mensagem ao Mailgun: " + e.getMessage(), e);
		}
	}
}

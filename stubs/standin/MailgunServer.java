// Stand-in for the Mailgun HTTP API (POST /v3/<domain>/messages.mime): keeps each MIME message as a file in a folder.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

import javax.mail.BodyPart;
import javax.mail.Session;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Runs a local HTTP server that takes multipart POSTs to /v3/<domain>/messages.mime with basic
 * auth, checks the to and message fields, and writes the raw MIME to a folder under its
 * Message-ID, or under a random id at the request's domain.
 */
public class MailgunServer {

	/**
	 * Serves on 127.0.0.1:port; basic auth must be apiUser:apiKey. Each accepted message is written
	 * to folder as &lt;Message-ID&gt;.eml.
	 */
	public static HttpServer start(int port, File folder, String apiUser, String apiKey) throws IOException {
		folder.mkdirs();
		String auth = "Basic " + Base64.getEncoder().encodeToString((apiUser + ":" + apiKey).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				if (!"POST".equals(exchange.getRequestMethod())
						|| !exchange.getRequestURI().getPath().matches("/v3/[^/]+/messages\\.mime")) {
					reply(exchange, 404, "Not Found");
				} else if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					reply(exchange, 401, "Forbidden");
				} else {
					accept(exchange, folder);
				}
			} catch (Exception e) {
				reply(exchange, 500, json(String.valueOf(e.getMessage())));
			}
		});
		server.start();
		return server;
	}

	private static void accept(HttpExchange exchange, File folder) throws Exception {
		MimeMultipart form = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(),
				exchange.getRequestHeaders().getFirst("Content-Type")));
		String to = null;
		byte[] mime = null;
		for (int i = 0; i < form.getCount(); i++) {
			BodyPart part = form.getBodyPart(i);
			String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
			if ("to".equals(name)) {
				to = new String(read(part.getInputStream()), StandardCharsets.UTF_8);
			} else if ("message".equals(name)) {
				mime = read(part.getInputStream());
			}
		}
		if (to == null || to.isEmpty()) {
			reply(exchange, 400, json("'to' parameter is missing"));
			return;
		}
		if (mime == null) {
			reply(exchange, 400, json("'message' parameter is missing"));
			return;
		}
		String messageId = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime))
				.getMessageID();
		if (messageId == null) {
			String domain = exchange.getRequestURI().getPath().split("/")[2];
			messageId = UUID.randomUUID() + "@" + domain;
		}
		messageId = messageId.replaceAll("^<|>$", "");
		// Unlike Mailgun, which delivers the message, this only writes it to a file; 'to' is
		// checked but otherwise unused.
		Files.write(new File(folder, messageId.replaceAll("[^A-Za-z0-9@._-]", "_") + ".eml").toPath(), mime);
		reply(exchange, 200, "{\"id\": \"<" + messageId.replace("\"", "") + ">\", \"message\": \"Queued. Thank you.\"}");
	}

	private static String json(String message) {
		return "{\"message\": \"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}

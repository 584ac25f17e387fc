// Starts, on this machine, the stand-ins for the servers the worker calls over the network:
// the Mailgun HTTP API, two RFC 3161 time-stamp authorities and an SMTP server (GreenMail).
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class StandIns {

	private static GreenMail smtp;

	/** Starts every stand-in once, on the ports the settings (safersend.properties, -D overrides) name. */
	public static synchronized GreenMail start() throws Exception {
		if (smtp == null) {
			Properties settings = new Properties();
			try (InputStream in = StandIns.class.getResourceAsStream("/safersend.properties")) {
				settings.load(in);
			}
			settings.putAll(System.getProperties());
			MailgunServer.start(URI.create(settings.getProperty("mailgun.api.url")).getPort(),
					new File(settings.getProperty("mailgun.folder")), settings.getProperty("mailgun.api.user"),
					settings.getProperty("mailgun.api.key"));
			TimeStampServer.start(URI.create(settings.getProperty("stamp.tsp.host")).getPort());
			TimeStampServer.start(URI.create(settings.getProperty("stamp.tsp.host2")).getPort());
			smtp = new GreenMail(new ServerSetup(Integer.parseInt(settings.getProperty("mail.port")),
					settings.getProperty("mail.host"), ServerSetup.PROTOCOL_SMTP));
			smtp.start();
		}
		return smtp;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Stand-ins running: Mailgun API, time-stamp authorities, SMTP.");
		Thread.currentThread().join();
	}
}

/*
 * Hand-built trackings go onto the notification queue through SimpleNotificationSender, and poll
 * then waits for their effects. Those effects are the message row and its time-stamp row in the
 * database, notice mails caught by the inherited smtp server, and POSTs to a loopback HttpServer.
 * The receiver starts once for the class and records every request in the static posts queue,
 * which tests read in arrival order. Each test builds its own account, member and message with
 * random addresses and ids, so mail lookups and webhook paths never match another test's data.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.sun.net.httpserver.HttpServer;

import br.com.talbenex.safersend.amqp.impl.SimpleNotificationSender;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.AccountWebhook;
import br.com.talbenex.safersend.core.domain.Delivery;
import br.com.talbenex.safersend.core.domain.Mail;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.WebhookManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;

/**
 * Trackings put on the notification queue: status and time stamp, the notice with the PDF
 * receipt and the webhook POST.
 */
public class NotificationFlowTest extends AbstractContextTest {

	/** POSTs received by the local webhook receiver: "path body". Paths ending in /fail get a 500. */
	private static final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
	/**
	 * Shared by every test in the class; it listens on a port chosen at start-up, which tests read
	 * back through getAddress to build webhook URLs.
	 */
	private static HttpServer receiver;

	@Autowired
	private AccountManager accountManager;
	@Autowired
	private MemberManager memberManager;
	@Autowired
	private MessageManager messageManager;
	@Autowired
	private WebhookManager webhookManager;
	@Autowired
	private SimpleNotificationSender notificationSender;
	@Autowired
	private DataSource dataSource;

	@BeforeClass
	public static void startReceiver() throws Exception {
		// Port 0 asks the system for any free port, and a backlog of 0 selects the system default.
		receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		receiver.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The body is read fully and queued before the response is sent, so a request shows up
			// in posts even when it is answered with a 500.
			posts.add(path + " " + IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
			// A response length of -1 sends the status line and headers with no body.
			exchange.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, -1);
			exchange.close();
		});
		receiver.start();
	}

	@AfterClass
	public static void stopReceiver() {
		// A delay of 0 closes the server at once without waiting for exchanges still running.
		receiver.stop(0);
	}

	/**
	 * Expects the DELIVERED tracking to move the message to DELIVERED and to leave one time-stamp
	 * row whose hash is the SHA-256 of the exact payload string that was sent.
	 */
	@Test
	public void deliveryIsStampedAndStored() throws Exception {
		SaferMessage message = message(member(false));
		Tracking sent = send(message, NotificationType.DELIVERED);

		poll(() -> messageManager.get(message.getId()).getStatus() == MessageStatus.DELIVERED);
		// queryForMap needs exactly one row, so a message with no stamped tracking, or with two,
		// fails here with an exception rather than an assertion.
		Map<String, Object> stamp = new JdbcTemplate(dataSource).queryForMap("select s.* from tracking t "
				+ "join timestamptracking s on s.id = t.timestamptracking_id where t.safermessage_id = ?", message.getId());
		// The hash column is read as a byte array and compared byte for byte with a digest
		// computed here from the payload the test sent.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(sent.getPayload().getBytes()), (byte[]) stamp.get("hash"));
		assertNotNull(stamp.get("token"));
		assertNotNull(stamp.get("serialnumber"));
	}

	/**
	 * With notices enabled, the delivery must produce a mail to the member whose report.pdf names
	 * the report, the message id and the status word on its first page.
	 */
	@Test
	public void deliveryNoticeCarriesThePdfReceipt() throws Exception {
		Member member = member(true);
		SaferMessage message = message(member);
		send(message, NotificationType.DELIVERED);

		// mailTo returns null until a mail for this address is stored, which keeps poll waiting.
		MimeMessage notice = poll(() -> mailTo(member.getEmail()));
		assertEquals("[Envio Seguro] Notificação de entrega", notice.getSubject());
		byte[] pdf = receipt(notice);
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(pdf), 1);
		assertTrue(text, text.contains("Relatório de Envio de E-mail Registrado"));
		assertTrue(text, text.contains(message.getId()));
		assertTrue(text, text.contains("ENTREGUE"));
	}

	/**
	 * Expects the third notice's receipt to list all three trackings by their bracketed type
	 * names.
	 */
	@Test
	public void receiptListsTrackingsReportedWithoutDetails() throws Exception {
		Member member = member(true);
		SaferMessage message = message(member);
		send(message, NotificationType.BOUNCE);
		// reported apart: rows of the same millisecond are shown once
		poll(() -> smtp.getReceivedMessagesForDomain(member.getEmail()).length == 1);
		Tracking tracking = send(message, NotificationType.COMPLAINT);
		// then a delivery reported, like these, without its details
		tracking.setNotificationType(NotificationType.DELIVERED);
		// The same object is sent again, so it keeps the COMPLAINT payload and mail id and has no
		// Delivery, since send attaches one only for DELIVERED; only the type and a fresh date
		// change.
		tracking.setNotificationDate(new Date());
		notificationSender.sendNotification(tracking);

		// One mail is awaited per tracking; the third stored mail is then taken as the delivery
		// notice, which depends on the server keeping mails in arrival order.
		poll(() -> smtp.getReceivedMessagesForDomain(member.getEmail()).length == 3);
		String text = PdfTextExtractor.getTextFromPage(new PdfReader(receipt(smtp.getReceivedMessagesForDomain(member.getEmail())[2])), 1);
		assertTrue(text, text.contains("[BOUNCE]") && text.contains("[COMPLAINT]") && text.contains("[DELIVERED]"));
	}

	/**
	 * Pairs a member with notices off and one with notices on; only the second may get mail, and
	 * its bounce notice has a fixed subject.
	 */
	@Test
	public void bounceNoticeHasNoReceiptAndDisabledMemberGetsNone() throws Exception {
		Member quiet = member(false);
		Member notified = member(true);
		send(message(quiet), NotificationType.DELIVERED);
		// Queues are consumed in order: once this notice arrives, one for the first tracking would have too.
		send(message(notified), NotificationType.BOUNCE);

		MimeMessage notice = poll(() -> mailTo(notified.getEmail()));
		assertEquals("[Envio Seguro] Notificação de falha na entrega", notice.getSubject());
		// receipt returns null when no part is named report.pdf.
		assertNull(receipt(notice));
		// Checked once, without poll; the absence means something only because of the queue
		// ordering noted above.
		assertNull(mailTo(quiet.getEmail()));
	}

	/**
	 * Registers webhooks only for DELIVERED and OPEN, on paths the receiver answers with 500 and
	 * 200. It then reports BOUNCE, DELIVERED and OPEN, and the failed DELIVERED POST must not stop
	 * the OPEN one.
	 */
	@Test
	public void webhookPostsRegisteredEventsOnlyAndGoesOnAfterAnError() throws Exception {
		Member member = member(false);
		SaferMessage message = message(member);
		// The message id in the path ties each POST to this test's message.
		String url = "http://127.0.0.1:" + receiver.getAddress().getPort() + "/" + message.getId();
		webhook(member.getAccount(), NotificationType.DELIVERED, url + "/fail");
		webhook(member.getAccount(), NotificationType.OPEN, url + "/ok");

		send(message, NotificationType.BOUNCE);
		send(message, NotificationType.DELIVERED);
		send(message, NotificationType.OPEN);

		// poll returns null after 20 s; String.valueOf turns that into "null", so the assertion
		// fails with a message instead of a NullPointerException.
		String failed = posts.poll(20, TimeUnit.SECONDS);
		assertTrue(failed, String.valueOf(failed).startsWith("/" + message.getId() + "/fail {"));
		// The substring starts at the space, leaving a leading blank that readTree skips.
		assertEquals("Delivered", new ObjectMapper().readTree(failed.substring(failed.indexOf(' '))).get("type").asText());
		String opened = posts.poll(20, TimeUnit.SECONDS);
		assertTrue(opened, String.valueOf(opened).startsWith("/" + message.getId() + "/ok {"));
		JsonNode json = new ObjectMapper().readTree(opened.substring(opened.indexOf(' ')));
		assertEquals("Open", json.get("type").asText());
		assertEquals(message.getId(), json.get("message").get("messageId").asText());
		assertEquals(message.getRecipient(), json.get("message").get("recipient").asText());
		assertEquals("Open", json.get("tracking").get("event").asText());
		// send never sets an id, so a positive trackingId shows the posted tracking carries a
		// stored id.
		assertTrue(json.get("tracking").get("trackingId").asLong() > 0);
		// Checked at once, so this shows only that no BOUNCE post or repeat of the failed one had
		// arrived by the time the OPEN post was read.
		assertTrue(posts.isEmpty());
	}

	/**
	 * Each call creates a new account, so webhooks added to it affect only the test holding it;
	 * notices sets whether the member gets notice mails.
	 */
	private Member member(boolean notices) {
		Account account = accountManager.add(new Account("Conta Teste", "01310100", "Rua Teste", 1L, "Sao Paulo", "SP",
				null, AccountStatus.ACTIVE));
		Member member = new Member();
		member.setName("Remetente");
		member.setEmail("remetente-" + UUID.randomUUID() + "@exemplo.com.br");
		member.setEnableEmailNotification(notices);
		member.setAccount(account);
		return memberManager.add(member);
	}

	private SaferMessage message(Member sender) {
		SaferMessage message = new SaferMessage(sender.getEmail(), "dest-" + UUID.randomUUID() + "@exemplo.com.br",
				"Contrato", new Date());
		// The id is set before add and is the value trackings refer to through Mail.messageId.
		message.setId(UUID.randomUUID().toString());
		message.setStatus(MessageStatus.REQUEST);
		message.setAccount(sender.getAccount());
		// Raw MIME text: one header, a blank line, then the body.
		message.setContent(new SaferMessageContent("Subject: Contrato\r\n\r\nCorpo do contrato"));
		messageManager.add(message);
		return message;
	}

	private void webhook(Account account, NotificationType type, String url) {
		AccountWebhook webhook = new AccountWebhook();
		webhook.setAccount(account);
		webhook.setNotificationType(type);
		webhook.setUrl(url);
		webhookManager.add(webhook);
	}

	/** A tracking as the mail provider reports it, put on the notification queue. */
	private Tracking send(SaferMessage message, NotificationType type) throws Exception {
		Tracking tracking = new Tracking();
		tracking.setNotificationType(type);
		tracking.setNotificationDate(new Date());
		// Each payload gets its own random id, so no two trackings share a payload or its hash.
		tracking.setPayload("{\"notificationType\":\"" + type.getEvent() + "\",\"id\":\"" + UUID.randomUUID() + "\"}");
		Mail mail = new Mail();
		mail.setMessageId(message.getId());
		tracking.setMail(mail);
		// Only a DELIVERED tracking carries Delivery details, with the message recipient and a 250
		// SMTP reply.
		if (type == NotificationType.DELIVERED) {
			Delivery delivery = new Delivery();
			delivery.setRecipients(message.getRecipient());
			delivery.setSmtpResponse("250 2.0.0 OK");
			tracking.setDelivery(delivery);
		}
		notificationSender.sendNotification(tracking);
		// The tracking is returned so a test can compare its payload or send it again.
		return tracking;
	}

	private MimeMessage mailTo(String address) throws Exception {
		// Only the first recipient of each mail is compared, and the earliest matching mail wins.
		for (MimeMessage received : smtp.getReceivedMessages()) {
			if (address.equals(received.getAllRecipients()[0].toString())) {
				return received;
			}
		}
		return null;
	}

	/** The report.pdf attachment of the part, or null. */
	private static byte[] receipt(Part part) throws Exception {
		// Searches depth first through nested multiparts and returns the first part named
		// report.pdf; a leaf with any other name gives null.
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				byte[] found = receipt(multipart.getBodyPart(i));
				if (found != null) {
					return found;
				}
			}
		} else if ("report.pdf".equals(part.getFileName())) {
			return IOUtils.toByteArray(part.getInputStream());
		}
		return null;
	}

	/** Waits up to 20 s for the probe to give a value other than null or false. */
	private static <T> T poll(Callable<T> probe) throws Exception {
		// The sleep is the loop's step, so the probe runs about every 200 ms until 20 s of
		// wall-clock time pass; an exception from the probe ends the wait at once.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			T value = probe.call();
			// Boolean.FALSE counts as not ready, so a probe may return either a value or a boolean
			// condition.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
		}
		throw new AssertionError("nothing within 20 s");
	}
}

/*
 * Integration tests for the "emailseguro" profile, run under their own queue names. Before the
 * context starts, makeKeystore writes a keystore with one key entry, aliased by the sender and
 * holding a fresh certificate. Sent messages are then checked as .eml files in mailgun.folder,
 * signed with that certificate. The tests cover sending through the queue and with attachments,
 * resending raw MIME, refusal by Mailgun and by the keystore, notification tracking, location of
 * openings, and the message manager's queries.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.persistence.NoResultException;
import javax.sql.DataSource;

import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

import br.com.talbenex.safersend.amqp.impl.SimpleMessageSender;
import br.com.talbenex.safersend.amqp.impl.SimpleNotificationSender;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Mail;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.MailManager;
import br.com.talbenex.safersend.core.service.impl.SimpleMessageManagerEmailSeguro;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.talbenex.safersend.core.util.TestCertificates;

/**
 * Implantacao "Email Seguro": toda mensagem assinada com o certificado do keystore do servico cujo
 * alias e o remetente. O keystore e criado aqui, antes do contexto, no caminho de keystore.file.
 */
@ActiveProfiles("emailseguro")
@TestPropertySource(properties = { "queue.mail=es.mail", "queue.notification=es.notification",
		"queue.notification.report=es.report", "queue.webhook=es.webhook", "queue.location=es.location" })
public class EmailSeguroTest extends AbstractContextTest {

	// Alias of the only key entry; any other sender address has no certificate.
	static final String SENDER = "remetente@emailseguro.local";

	// Set in makeKeystore and used to verify the signatures.
	static X509Certificate certificate;

	// Folder where each MIME received through Mailgun is expected as a file named by the message
	// id plus .eml.
	static File mailgunFolder;

	@Autowired
	private SimpleMessageSender messageSender;

	@Autowired
	private SimpleNotificationSender notificationSender;

	@Autowired
	private MailManager mailManager;

	@Autowired
	private SimpleMessageManagerEmailSeguro messageManager;

	@Autowired
	private AccountManager accountManager;

	@Autowired
	private DataSource dataSource;

	private Account account;

	@BeforeClass
	public static void makeKeystore() throws Exception {
		Properties settings = new Properties();
		try (InputStream in = EmailSeguroTest.class.getResourceAsStream("/safersend.properties")) {
			settings.load(in);
		}
		settings.putAll(System.getProperties());
		mailgunFolder = new File(settings.getProperty("mailgun.folder"));
		// sem -Dkeystore.file, o keystore de teste fica em target/ e nao sobrescreve o de var/
		File file = new File(System.getProperty("keystore.file", "target/emailseguro-keystore.p12"));
		// Setting the system property makes the context, built after this method, read the same
		// file path.
		System.setProperty("keystore.file", file.getPath());
		char[] password = settings.getProperty("keystore.password").toCharArray();
		TestCertificates cert = TestCertificates.ca("CN=" + SENDER);
		certificate = cert.certificate;
		KeyStore keystore = KeyStore.getInstance(settings.getProperty("keystore.type"));
		// load(null, null) creates an empty keystore so the single entry can be added.
		keystore.load(null, null);
		// The private key is protected with the same password as the store.
		keystore.setKeyEntry(SENDER, cert.keys.getPrivate(), password, new X509Certificate[] { certificate });
		// Creates the parent folder, such as target, when it does not exist yet.
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			keystore.store(out, password);
		}
	}

	@Before
	public void newAccount() {
		account = accountManager.add(new Account("Email Seguro " + UUID.randomUUID().toString().substring(0, 8),
				"01000000", "Rua A", 1L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
	}

	// An unsaved message for the test account with a fixed HTML body and recipient; only the
	// sender varies.
	private SaferMessage message(String sender) {
		SaferMessage message = new SaferMessage(account, null, "<p>Contrato anexo</p>", null, null,
				"destino@exemplo.com.br", "Destino", "Lote", "Contrato", "default.ftl");
		message.setSender(sender);
		return message;
	}

	// Saves a message straight through the manager without sending it: random id, REQUEST status,
	// current date and the literal content "MIME", which messageManagerStoresAndQueries reads
	// back.
	private SaferMessage stored() {
		SaferMessage message = message(SENDER);
		message.setId(UUID.randomUUID().toString());
		message.setStatus(MessageStatus.REQUEST);
		message.setMailing(new Date());
		message.setContent(new SaferMessageContent("MIME"));
		messageManager.add(message);
		return message;
	}

	private static <T> T await(Callable<T> probe) throws Exception {
		// Polls every 200 ms for up to 20 seconds until the probe yields something other than null
		// or false; NoResultException counts as not yet stored, and any other exception ends the
		// wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				T value = probe.call();
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
			} catch (NoResultException e) {
				// ainda nao gravada
			}
			if (System.currentTimeMillis() > end) {
				// fail throws, so the loop ends here on timeout.
				fail("tempo esgotado");
			}
			Thread.sleep(200);
		}
	}

	/** The MIME that the Mailgun stand-in got for the message: signed (SHA-256) by the keystore certificate. */
	private MimeMessage assertSignedAtMailgun(String messageId) throws Exception {
		File eml = new File(mailgunFolder, messageId + ".eml");
		assertTrue(eml.getPath(), eml.exists());
		MimeMessage mime;
		try (InputStream in = new FileInputStream(eml)) {
			mime = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		assertTrue(mime.isMimeType("multipart/signed"));
		// SMIMESigned splits the multipart/signed body into the signed content and the signature;
		// only the first signer is checked.
		SMIMESigned signed = new SMIMESigned((MimeMultipart) mime.getContent());
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertEquals(SMIMESignedGenerator.DIGEST_SHA256, signer.getDigestAlgOID());
		return mime;
	}

	@Test
	public void sendsFromQueueSignedAndStored() throws Exception {
		final SaferMessage message = message(SENDER);
		message.setBodyHtml("<p>Contrato de locação anexo</p>");
		messageSender.sendMessage(message);

		SaferMessage stored = await(() -> messageManager.getByTraceabilityCode(message.getTraceabilityCode()));
		assertEquals(MessageStatus.REQUEST, stored.getStatus());
		MimeMessage mime = assertSignedAtMailgun(stored.getId());
		assertEquals("Contrato", mime.getSubject());
		MimeBodyPart signed = new SMIMESigned((MimeMultipart) mime.getContent()).getContent();
		// The signed part is itself multipart, and its first body part carries the HTML text.
		assertTrue(((String) ((MimeMultipart) signed.getContent()).getBodyPart(0).getContent()).contains("Contrato de locação anexo"));
		assertTrue(messageManager.getSaferMessageContent(stored.getId()).getMimeMessage().contains("Contrato de loca"));
	}

	@Test
	public void sendsWithAttachmentSigned() throws Exception {
		SaferMessage message = message(SENDER);
		message.setDoc(new MockMultipartFile("doc", "contrato.txt", "text/plain", "clausulas".getBytes()));
		mailManager.sendWithAttachment(message, "");

		SaferMessage stored = messageManager.getByTraceabilityCode(message.getTraceabilityCode());
		assertSignedAtMailgun(stored.getId());
		String content = messageManager.getSaferMessageContent(stored.getId()).getMimeMessage();
		assertTrue(content.contains("contrato.txt"));
		assertTrue(content.contains("/mail/" + message.getTraceabilityCode() + "/stamp.png"));
	}

	@Test
	public void resendsMimeSigned() throws Exception {
		// A raw MIME is resent: sender and recipients are taken from its headers, with the display
		// name dropped and the addresses joined by a comma without spaces.
		SaferMessage message = new SaferMessage();
		message.setAccount(account);
		message.setContent(new SaferMessageContent("From: " + SENDER + "\r\nTo: \"Destino, Um\" <destino@exemplo.com.br>, outro@exemplo.com.br\r\n"
				+ "Subject: Reenvio\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\nTexto original\r\n"));
		mailManager.sendMime(message);

		SaferMessage stored = messageManager.getByTraceabilityCode(message.getTraceabilityCode());
		assertEquals(SENDER, stored.getSender());
		assertEquals("destino@exemplo.com.br,outro@exemplo.com.br", stored.getRecipient());
		assertEquals("Reenvio", assertSignedAtMailgun(stored.getId()).getSubject());
		String content = messageManager.getSaferMessageContent(stored.getId()).getMimeMessage();
		assertTrue(content.contains("Texto original"));
		// The stamp link is present even though the original MIME had none.
		assertTrue(content.contains("/mail/" + message.getTraceabilityCode() + "/stamp.png"));
	}

	@Test
	public void resendsMultipartMimeWithHtmlBodiesAndTextAttachment() throws Exception {
		SaferMessage message = new SaferMessage();
		message.setAccount(account);
		message.setContent(new SaferMessageContent("From: " + SENDER + "\r\nTo: destino@exemplo.com.br\r\nSubject: Partes\r\n"
				+ "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n--b\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\n\r\nTexto em partes\r\n--b\r\n"
				+ "Content-Type: text/html; charset=utf-8\r\n\r\nVeja stamp.png\r\n--b\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\nContent-Disposition: attachment; filename=notas.txt\r\n\r\nNotas\r\n--b--\r\n"));
		mailManager.sendMime(message);

		MimeMessage mime = assertSignedAtMailgun(messageManager.getByTraceabilityCode(message.getTraceabilityCode()).getId());
		MimeMultipart parts = (MimeMultipart) new SMIMESigned((MimeMultipart) mime.getContent()).getContent().getContent();
		assertTrue(parts.getBodyPart(0).isMimeType("text/html"));
		assertTrue(((String) parts.getBodyPart(0).getContent()).contains("Texto em partes"));
		assertTrue(((String) parts.getBodyPart(1).getContent()).contains("Veja stamp.png"));
		assertEquals("notas.txt", parts.getBodyPart(2).getFileName());
		assertEquals("Notas", parts.getBodyPart(2).getContent());
	}

	@Test
	public void sendAndSendMimeRefusedByMailgunAreNotStored() throws Exception {
		SaferMessage message = message(SENDER);
		SaferMessage resent = new SaferMessage();
		resent.setAccount(account);
		resent.setContent(new SaferMessageContent("From: " + SENDER + "\r\nTo: destino@exemplo.com.br\r\nSubject: Recusada\r\n\r\nTexto\r\n"));
		// The key is swapped on the unproxied target, since the field lives there and not on the
		// Spring proxy; finally restores it so later tests send normally.
		Object target = AopTestUtils.getTargetObject(mailManager);
		Object key = ReflectionTestUtils.getField(target, "mailgunApiKey");
		ReflectionTestUtils.setField(target, "mailgunApiKey", "chave-errada");
		try {
			// send reports the refusal by setting DROPPED without throwing, while sendMime throws
			// MessagingException; in both cases no row is left for either traceability code.
			mailManager.send(message);
			assertEquals(MessageStatus.DROPPED, message.getStatus());
			mailManager.sendMime(resent);
			fail("Mailgun recusou a chave");
		} catch (MessagingException expected) {
		} finally {
			ReflectionTestUtils.setField(target, "mailgunApiKey", key);
		}
		assertEquals(Integer.valueOf(0), new JdbcTemplate(dataSource).queryForObject("select count(*)::int from safermessage"
				+ " where traceabilitycode in (?, ?)", Integer.class, message.getTraceabilityCode(), resent.getTraceabilityCode()));
	}

	@Test
	public void storesTrackingFromNotificationQueue() throws Exception {
		SaferMessage message = message(SENDER);
		mailManager.send(message);
		Tracking tracking = new Tracking();
		tracking.setNotificationType(NotificationType.DELIVERED);
		tracking.setNotificationDate(new Date());
		tracking.setPayload("{\"event\": \"delivered\"}");
		tracking.setMail(new Mail());
		tracking.getMail().setMessageId(message.getId());
		notificationSender.sendNotification(tracking);

		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The probe gives false until the row exists, which await treats as not ready.
		await(() -> jdbc.queryForObject("select count(*) from tracking where safermessage_id = ? and timestamptracking_id is not null",
				Integer.class, message.getId()) == 1);
		assertEquals(MessageStatus.DELIVERED, messageManager.get(message.getId()).getStatus());
	}

	@Test
	public void messageManagerStoresAndQueries() throws Exception {
		// count, listPagination and countPagination are scoped to this test's fresh account, so
		// each sees exactly the one stored message; sendReport is not supported by this manager.
		SaferMessage message = stored();

		assertEquals(message.getTraceabilityCode(), messageManager.get(message.getId()).getTraceabilityCode());
		assertEquals(message.getId(), messageManager.getByTraceabilityCode(message.getTraceabilityCode()).getId());
		assertEquals("MIME", messageManager.getSaferMessageContent(message.getId()).getMimeMessage());
		assertEquals(Long.valueOf(1), messageManager.count(account.getId(), null, new Date(), new Date()));
		assertEquals(1, messageManager.listPagination(0, 10, account.getId(), null).size());
		assertEquals(Long.valueOf(1), messageManager.countPagination(null, null, null, null, null, "Lote", null, account.getId(), null));
		try {
			messageManager.sendReport(new Tracking());
			fail();
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void openingIsLocatedOnItsTrackingAndSmsTrackingTakesAMessageReadEarlier() throws Exception {
		SaferMessage message = stored();
		// The random suffix makes the user agent unique, so the tracking row can be found by it.
		String userAgent = "Mozilla/5.0 Firefox/40.0 " + UUID.randomUUID();
		messageManager.addOpeningTracking(message.getTraceabilityCode(), userAgent, "200.147.10.20", new HashMap<>());

		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The query waits for a row that already has a city, since the location is filled in after
		// the opening is recorded.
		Map<String, Object> opened = await(() -> jdbc.queryForList("select * from tracking where useragent = ? and city is not null",
				userAgent).stream().findFirst().orElse(null));
		assertEquals(message.getId(), opened.get("safermessage_id"));
		assertEquals("América do Sul", opened.get("continent"));
		assertEquals("Brasil", opened.get("country"));
		assertEquals("São Paulo", opened.get("city"));
		// A single row for the user agent shows the location was written onto the opening row, not
		// added as a second row.
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*)::int from tracking where useragent = ?", Integer.class, userAgent));

		SaferMessage sms = stored();
		// The stored message is loaded again before addSmsTracking; the call sets its status and
		// adds exactly one tracking row.
		messageManager.addSmsTracking(messageManager.get(sms.getId()), MessageStatus.DELIVERED, null);
		assertEquals(MessageStatus.DELIVERED, messageManager.get(sms.getId()).getStatus());
		assertEquals(Integer.valueOf(1), jdbc.queryForObject("select count(*)::int from tracking where safermessage_id = ?", Integer.class, sms.getId()));
	}

	@Test
	public void refusesSenderOutsideKeystore() throws Exception {
		SaferMessage message = message("desconhecido@emailseguro.local");
		mailManager.send(message);
		assertEquals(MessageStatus.DROPPED, message.getStatus());
		assertNull(message.getId());
		try {
			messageManager.getByTraceabilityCode(message.getTraceabilityCode());
			fail();
		} catch (NoResultException expected) {
		}

		try {
			mailManager.sendWithAttachment(message("desconhecido@emailseguro.local"), "");
			fail();
		} catch (CertificateException expected) {
		}
	}
}

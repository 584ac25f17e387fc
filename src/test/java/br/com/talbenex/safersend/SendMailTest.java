/*
 * Messages go out through MailManager and the AMQP queue, and the tests check what is stored and
 * what reaches Mailgun, whose sent messages are read back as files named by id from the MAILGUN
 * folder. Stored MIME is reloaded from the message content, and Bouncy Castle checks its S/MIME
 * signature against the member's certificate. Its parts are then flattened so find can pick out
 * the HTML body, attachments or stamp image. The account, the member and the certificate are made
 * once in the first @Before and reused. Dropped or refused sends are checked by the absence of
 * rows and of new files.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMESigned;
import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.util.ReflectionTestUtils;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

import br.com.talbenex.safersend.amqp.MessageListenerManager;
import br.com.talbenex.safersend.amqp.MessageSenderManager;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MailManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.SmimeCertificateManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MemberStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.talbenex.safersend.core.util.TestCertificates;

/**
 * Envio de e-mail: fila de e-mail -> MailManager -> Mailgun (substituto), sendWithAttachment e sendMime.
 */
public class SendMailTest extends AbstractContextTest {

	/**
	 * Serves as the PKCS#12 passphrase for the member's certificate and as the password the sent
	 * PDFs must require.
	 */
	private static final String PASS = "senha-pdf";
	/**
	 * Read from the mailgun.folder system property, defaulting to var/mailgun.
	 */
	private static final File MAILGUN = new File(System.getProperty("mailgun.folder", "var/mailgun"));

	/** Conta nova e membro com certificado S/MIME, criados uma vez para a classe. */
	private static Account account;
	/**
	 * Static because JUnit builds a new instance per test; member being null means the setup has
	 * not run yet.
	 */
	private static Member member;

	@Autowired
	private MessageSenderManager messageSender;
	@Autowired
	private MessageListenerManager messageListener;
	@Autowired
	private MessageConverter messageConverter;
	@Autowired
	private MailManager mailManager;
	@Autowired
	private MessageManager messageManager;
	@Autowired
	private AccountManager accountManager;
	@Autowired
	private MemberManager memberManager;
	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private SmimeCertificateManager smimeCertificateManager;
	@Autowired
	private DataSource dataSource;
	@Value("${web.domain}")
	private String webDomain;

	@Before
	public void accountAndMember() throws Exception {
		// Runs once per JVM: the static member stays set for the later tests of the class.
		if (member == null) {
			account = accountManager.add(new Account("Empresa Teste", "01310100", "Rua A", 1L, "Sao Paulo", "SP", null,
					AccountStatus.ACTIVE));
			SmimeCertificate certificate = new SmimeCertificate();
			// A test CA issues a certificate for CN=Remetente, packed as PKCS#12 under PASS;
			// verified later expects exactly this subject.
			certificate.setCertificate(TestCertificates.ca("CN=AC Teste").issue("CN=Remetente").pkcs12(PASS));
			certificate.setPassphrase(PASS);
			Member m = new Member();
			m.setName("Remetente");
			m.setEmail("remetente-" + UUID.randomUUID() + "@exemplo.com.br");
			m.setStatus(MemberStatus.ACTIVE);
			m.setAccount(account);
			// The certificate is stored first, and the stored entity is linked to the member.
			m.setSmimeCertificate(smimeCertificateManager.add(certificate));
			member = memberManager.add(m);
		}
	}

	/**
	 * Expects a queued message to be stored with status REQUEST, signed, with its HTML text and a
	 * password-protected PDF. It must go out with two To recipients and one Cc, and the new
	 * customer must be registered under the sender's account.
	 */
	@Test
	public void sendsFromQueueSignedWithProtectedPdfAndAddsCustomer() throws Exception {
		Customer customer = new Customer();
		// A random customer code makes the later getByCode lookup specific to this test.
		customer.setCode("cliente-" + UUID.randomUUID());
		SaferMessage message = new SaferMessage(memberManager.get(member.getEmail()).getAccount(), customer,
				"<p>Contrato de locação em anexo</p>", null, null, "dest1@exemplo.com.br,dest2@exemplo.com.br", "Destinatario",
				"copia@exemplo.com.br", member.getEmail(), null, "Contrato", "default.ftl", null, pdf(), "contrato.pdf",
				PASS);
		messageSender.sendMessage(message);

		// The queue consumer stores the row some time after sendMessage returns, so the id is
		// awaited by traceability code.
		String id = poll(message.getTraceabilityCode());
		assertEquals(MessageStatus.REQUEST, messageManager.get(id).getStatus());
		MimeMessage stored = mime(messageManager.getSaferMessageContent(id).getMimeMessage().getBytes());
		// The stored MIME's Message-ID must equal the row id.
		assertEquals(id, stored.getMessageID());
		// Parts come from the signed content, so the HTML and PDF checked are the ones the
		// signature covers.
		List<Part> parts = parts(verified(stored));
		assertTrue(((String) find(parts, "text/html", null).getContent()).contains("Contrato de locação em anexo"));
		assertProtected(IOUtils.toByteArray(find(parts, null, "contrato.pdf").getInputStream()));

		// The file name is the row id, so the copy Mailgun received is found directly.
		MimeMessage sent = mime(Files.readAllBytes(new File(MAILGUN, id + ".eml").toPath()));
		assertEquals(2, sent.getRecipients(RecipientType.TO).length);
		assertEquals("copia@exemplo.com.br", sent.getRecipients(RecipientType.CC)[0].toString().replaceAll(".*<|>", ""));
		assertEquals(account.getId(), customerManager.getByCode(customer.getCode()).getAccount().getId());
	}

	/**
	 * Expects the listener, called directly with a converted message, to throw
	 * AmqpRejectAndDontRequeueException when the message's account (id -1) was never stored. That
	 * exception makes the broker drop the message rather than redeliver it.
	 */
	@Test
	public void queuedMessageWhoseCustomerCannotBeRegisteredIsRejected() throws Exception {
		Customer customer = new Customer();
		customer.setCode("cliente-" + UUID.randomUUID());
		Account unregistered = new Account("Sem cadastro", "01310100", "Rua A", 1L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE);
		unregistered.setId(-1L);
		SaferMessage message = new SaferMessage(unregistered, customer, "<p>Oi</p>", null, null, "dest@exemplo.com.br", "Dest",
				null, "Assunto", "default.ftl");
		message.setSender(member.getEmail());
		try {
			messageListener.onMessage(messageConverter.toMessage(message, new MessageProperties()));
			fail("mensagem confirmada sem ser enviada");
		} catch (AmqpRejectAndDontRequeueException expected) {
		}
	}

	/**
	 * Expects an unknown sender and an unknown template each to leave the message DROPPED, with no
	 * safermessage row and no new file in MAILGUN.
	 */
	@Test
	public void dropsUnknownSenderAndUnknownTemplate() throws Exception {
		// The file count before both sends is the baseline; any send reaching Mailgun would add
		// one file.
		int sent = MAILGUN.list().length;
		for (String[] senderAndTemplate : new String[][] { { "ninguem-" + UUID.randomUUID() + "@exemplo.com.br", "default.ftl" },
				{ member.getEmail(), "inexistente.ftl" } }) {
			SaferMessage message = new SaferMessage(account, null, "<p>Oi</p>", null, null, "dest@exemplo.com.br", "Dest",
					null, "Assunto", senderAndTemplate[1]);
			message.setSender(senderAndTemplate[0]);
			// send returns normally in both cases; the outcome is read from the status it sets.
			mailManager.send(message);
			assertEquals(MessageStatus.DROPPED, message.getStatus());
			assertEquals(Integer.valueOf(0), jdbc().queryForObject(
					"select count(*)::int from safermessage where traceabilitycode = ?", Integer.class, message.getTraceabilityCode()));
		}
		assertEquals(sent, MAILGUN.list().length);
	}

	/**
	 * Expects sendWithAttachment to store and send a protected PDF. With a wrong Mailgun key, send
	 * must drop, sendMime and sendWithAttachment must throw, and nothing may be stored.
	 */
	@Test
	public void sendsWithAttachmentAndThrowsWhenMailgunRefuses() throws Exception {
		SaferMessage message = attachmentMessage();
		// PASS is the password the stored PDF must then require.
		mailManager.sendWithAttachment(message, PASS);

		assertEquals(MessageStatus.REQUEST, messageManager.get(message.getId()).getStatus());
		assertTrue(new File(MAILGUN, message.getId() + ".eml").exists());
		MimeMessage stored = mime(messageManager.getSaferMessageContent(message.getId()).getMimeMessage().getBytes());
		assertProtected(IOUtils.toByteArray(find(parts(verified(stored)), null, "documento.pdf").getInputStream()));

		// recusada pelo Mailgun: send descarta, sendMime lanca, e nenhuma das duas fica gravada
		SaferMessage refused = new SaferMessage(account, null, "<p>Oi</p>", null, null, "dest@exemplo.com.br", "Dest", null,
				"Recusada", "default.ftl");
		refused.setSender(member.getEmail());
		SaferMessage storedMime = new SaferMessage();
		// The subject is set to refused's traceability code, so the final query can catch a stored
		// row from either refused send with one value.
		storedMime.setContent(new SaferMessageContent("From: " + member.getEmail() + "\r\nTo: dest@exemplo.com.br\r\nSubject: "
				+ refused.getTraceabilityCode() + "\r\n\r\nTexto\r\n"));
		// The private key field is saved and swapped by reflection; finally restores it so later
		// tests send normally.
		Object key = ReflectionTestUtils.getField(mailManager, "mailgunApiKey");
		ReflectionTestUtils.setField(mailManager, "mailgunApiKey", "chave-errada");
		try {
			mailManager.send(refused);
			assertEquals(MessageStatus.DROPPED, refused.getStatus());
			try {
				// If sendMime does not throw, the inner fail raises an AssertionError, which the
				// outer catch does not take.
				mailManager.sendMime(storedMime);
				fail("Mailgun recusou a chave");
			} catch (MessagingException expected) {
			}
			// sendWithAttachment must throw, and its MessagingException is taken by the outer
			// catch; reaching the fail below means it returned normally.
			mailManager.sendWithAttachment(attachmentMessage(), PASS);
			fail("Mailgun recusou a chave");
		} catch (MessagingException expected) {
		} finally {
			ReflectionTestUtils.setField(mailManager, "mailgunApiKey", key);
		}
		// Neither the dropped send nor the refused sendMime may have left a row.
		assertEquals(Integer.valueOf(0), jdbc().queryForObject("select count(*)::int from safermessage where traceabilitycode = ?"
				+ " or subject = ?", Integer.class, refused.getTraceabilityCode(), refused.getTraceabilityCode()));
	}

	/**
	 * Expects sendMime to resend each source body as a stored, signed message with a time-stamped
	 * REQUEST tracking, a stamp link and an inline tracking image. The original text and
	 * attachments must be kept.
	 */
	@Test
	public void resendsStoredMimeWithTrackingStampAndSignature() throws Exception {
		MimeMultipart mixed = new MimeMultipart("mixed");
		MimeBodyPart text = new MimeBodyPart();
		text.setText("Corpo com anexo", "utf-8");
		MimeBodyPart attached = new MimeBodyPart();
		byte[] pdf = pdf();
		attached.setDataHandler(new DataHandler(new ByteArrayDataSource(pdf, "application/pdf")));
		attached.setFileName("anexo.pdf");
		attached.setDisposition(Part.ATTACHMENT);
		MimeBodyPart notes = new MimeBodyPart();
		notes.setText("Notas", "utf-8");
		notes.setFileName("notas.txt");
		notes.setDisposition(Part.ATTACHMENT);
		mixed.addBodyPart(text);
		mixed.addBodyPart(attached);
		mixed.addBodyPart(notes);
		// HTML sem </body> e com o nome do carimbo no texto visivel, so ou numa parte
		String unclosed = "Carimbo em stamp.png<br><p>Corpo sem fechamento</p>";
		MimeBodyPart unclosedPart = new MimeBodyPart();
		unclosedPart.setContent(unclosed, "text/html; charset=utf-8");
		// A one-part multipart wrapping the unclosed HTML, so the HTML sits one level down.
		MimeMultipart htmlPart = new MimeMultipart(unclosedPart);
		// Each row holds the content, its content type, and the text the resent HTML must contain;
		// the unclosed HTML is expected unchanged in both of its forms.
		Object[][] sources = { { "Corpo em texto", "text/plain; charset=utf-8", "Corpo em texto" },
				{ "<html><body><p>Corpo em HTML</p></body></html>", "text/html; charset=utf-8", "Corpo em HTML" },
				{ mixed, mixed.getContentType(), "Corpo com anexo" }, { unclosed, "text/html; charset=utf-8", unclosed },
				{ htmlPart, htmlPart.getContentType(), unclosed } };

		for (Object[] source : sources) {
			MimeMessage original = new MimeMessage(Session.getInstance(new Properties()));
			String subject = "Reenvio " + UUID.randomUUID();
			original.setFrom(member.getEmail());
			// A quoted display name with a comma inside; the stored recipient list must still hold
			// exactly the two bare addresses.
			original.setRecipients(RecipientType.TO, "\"Destino, Um\" <dest@exemplo.com.br>, dest2@exemplo.com.br");
			original.setSubject(subject);
			original.setContent(source[0], (String) source[1]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			original.writeTo(out);
			SaferMessage stored = new SaferMessage();
			// The stored content is the serialized MIME text, decoded as UTF-8.
			stored.setContent(new SaferMessageContent(out.toString("UTF-8")));
			mailManager.sendMime(stored);

			// Subjects are random, so queryForObject finds exactly one row, the message sendMime
			// stored.
			String id = jdbc().queryForObject("select id from safermessage where subject = ?", String.class, subject);
			SaferMessage resent = messageManager.get(id);
			assertEquals(MessageStatus.REQUEST, resent.getStatus());
			// Recipients are stored as bare addresses joined by commas without spaces.
			assertEquals("dest@exemplo.com.br,dest2@exemplo.com.br", resent.getRecipient());
			// Exactly one time-stamped REQUEST tracking per resend; the type is stored as its
			// ordinal.
			assertEquals(Integer.valueOf(1), jdbc().queryForObject("select count(*)::int from tracking where safermessage_id = ?"
					+ " and notificationtype = ? and timestamptracking_id is not null", Integer.class, id,
					NotificationType.REQUEST.ordinal()));
			assertTrue(new File(MAILGUN, id + ".eml").exists());

			List<Part> parts = parts(verified(mime(messageManager.getSaferMessageContent(id).getMimeMessage().getBytes())));
			String html = (String) find(parts, "text/html", null).getContent();
			assertTrue(html.contains((String) source[2]));
			// The HTML must link to the stamp by traceability code on the web domain and also show
			// the inline image by cid.
			assertTrue(html.contains("https://" + webDomain + "/mail/" + resent.getTraceabilityCode() + "/stamp.png"));
			// Content-ID values come wrapped in angle brackets, which are stripped to match the
			// cid: reference.
			String stampCid = ((MimeBodyPart) find(parts, "image/png", "tracking.png")).getContentID().replaceAll("[<>]", "");
			assertTrue(html.contains("cid:" + stampCid));
			// Identity check: only the multipart/mixed source has attachments to compare.
			if (source[0] == mixed) {
				assertArrayEquals(pdf, IOUtils.toByteArray(find(parts, "application/pdf", "anexo.pdf").getInputStream()));
				assertEquals("Notas", find(parts, "text/plain", "notas.txt").getContent());
			}
		}
	}

	/**
	 * Builds a fresh message on each call, since it is sent twice, with a PDF attached as
	 * documento.pdf.
	 */
	private SaferMessage attachmentMessage() throws Exception {
		SaferMessage message = new SaferMessage(member.getEmail(), "dest@exemplo.com.br", "Documento", null);
		message.setAccount(account);
		message.setBodyHtml("<p>Segue o documento</p>");
		message.setDoc(new MockMultipartFile("doc", "documento.pdf", "application/pdf", pdf()));
		return message;
	}

	/** Espera (ate 20 s) a mensagem gravada pelo consumidor da fila e devolve o seu id. */
	private String poll(String traceabilityCode) throws InterruptedException {
		// Checks up to 100 times, 200 ms apart, and takes the first id found.
		for (int i = 0; i < 100; i++) {
			List<String> ids = jdbc().queryForList("select id from safermessage where traceabilitycode = ?", String.class,
					traceabilityCode);
			if (!ids.isEmpty()) {
				return ids.get(0);
			}
			Thread.sleep(200);
		}
		throw new AssertionError("mensagem nao gravada: " + traceabilityCode);
	}

	/**
	 * Builds a new JdbcTemplate on each call over the injected DataSource.
	 */
	private JdbcTemplate jdbc() {
		return new JdbcTemplate(dataSource);
	}

	/**
	 * A one-paragraph PDF with no password, used as the document to protect or attach.
	 */
	private static byte[] pdf() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		document.add(new Paragraph("Contrato"));
		document.close();
		return out.toByteArray();
	}

	/** O PDF so abre com a senha. */
	private static void assertProtected(byte[] pdf) throws Exception {
		// Opening without a password must throw BadPasswordException; opened with PASS, the PDF
		// must report that it is encrypted.
		try {
			new PdfReader(pdf);
			fail("PDF abriu sem senha");
		} catch (BadPasswordException expected) {
		}
		assertTrue(new PdfReader(pdf, PASS.getBytes()).isEncrypted());
	}

	/**
	 * Parses raw bytes into a MimeMessage using a session with empty properties.
	 */
	private static MimeMessage mime(byte[] content) throws MessagingException {
		return new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(content));
	}

	/** Confere a assinatura S/MIME do remetente e devolve o conteudo assinado. */
	private static MimeBodyPart verified(MimeMessage mime) throws Exception {
		// The top content must be a multipart/signed body; only the first signer is checked,
		// matched to its certificate by signer id.
		SMIMESigned signed = new SMIMESigned((MimeMultipart) mime.getContent());
		SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		assertEquals("CN=Remetente", certificate.getSubject().toString());
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(certificate)));
		return signed.getContent();
	}

	/**
	 * Depth first, with each parent before its children, so find returns the outermost matching
	 * part.
	 */
	private static List<Part> parts(Part part) throws Exception {
		List<Part> parts = new ArrayList<>();
		parts.add(part);
		if (part.isMimeType("multipart/*")) {
			Multipart multipart = (Multipart) part.getContent();
			for (int i = 0; i < multipart.getCount(); i++) {
				parts.addAll(parts(multipart.getBodyPart(i)));
			}
		}
		return parts;
	}

	/**
	 * A null type or file name matches anything; no match throws instead of returning null.
	 */
	private static Part find(List<Part> parts, String type, String fileName) throws MessagingException {
		for (Part part : parts) {
			if ((type == null || part.isMimeType(type)) && (fileName == null || fileName.equals(part.getFileName()))) {
				return part;
			}
		}
		throw new AssertionError("parte nao encontrada: " + type + " " + fileName);
	}
}

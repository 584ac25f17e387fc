/*
 * Turns a SaferMessage into an S/MIME-signed HTML mail, posts it through Mailgun and records it
 * with messageManager. It has three entry points: send renders a FreeMarker template,
 * sendWithAttachment wraps the given HTML and an uploaded document, and sendMime re-parses stored
 * raw MIME text and rebuilds its parts. Each path builds a multipart body, wraps it in one
 * MimeBodyPart and hands it to sign, whose multipart/signed result becomes the content of the
 * outgoing message. Signing always uses the sender address as the keystore alias. The serialized
 * signed message is what gets stored as the message content, and each path adds a tracking image
 * that points back at webDomain.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.SaferMimeMessage;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.service.CertificateManager;
import br.com.talbenex.safersend.core.service.CipherManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MailManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.SmsMessageManager;
import br.com.talbenex.safersend.core.service.StampProducer;
import br.com.talbenex.safersend.core.service.TimeStampTrackingManager;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.mailgun.Response;
import br.com.talbenex.safersend.mailgun.client.MailgunClient;
import br.com.talbenex.safersend.mailgun.exception.MailgunClientException;

import com.google.common.base.Strings;
import com.itextpdf.text.DocumentException;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
@Transactional
public class DefaultMailManagerEmailSeguro implements MailManager {

	final static Logger logger = LoggerFactory.getLogger(DefaultMailManagerEmailSeguro.class);
	@Autowired
	private StampProducer stampProducer;

	private CipherManager cipherManager;
	private MessageManager messageManager;
	private SmsMessageManager smsMessageManager;
	private CustomerManager customerManager;
	private MemberManager memberManager;
	private CertificateManager certificateManager;
	private Configuration freemarkerMailConfiguration;
	private TimeStampTrackingManager timeStampTrackingManager;

	/**
	 * The Mailgun credentials are read again on every post, because requestToMailgun builds a new
	 * client each time.
	 */
	@Value("${mailgun.api.user}")
	private String mailgunApiUser;
	@Value("${mailgun.api.key}")
	private String mailgunApiKey;
	@Value("${qrcode.enbale}")
	private Boolean qrCodeEnable;
	/**
	 * This is the host placed in every tracking-image URL built by the addTrackingImageToHtml
	 * overloads.
	 */
	@Value("${web.domain}")
	private String webDomain;
	@Value("${mail.from}")
	private String mailFrom;
	/**
	 * This display name is paired with the sender address in every From header built here.
	 */
	@Value("${mail.personal}")
	private String mailPersonal;

	public DefaultMailManagerEmailSeguro() {
		super();
	}

	@Autowired
	public DefaultMailManagerEmailSeguro(MessageManager messageManager, MemberManager memberManager,
			CustomerManager customerManager, CipherManager cipherManager, SmsMessageManager smsMessageManager,
			CertificateManager certificateManager, Configuration freemarkerMailConfiguration,
			TimeStampTrackingManager timeStampTrackingManager) {
		super();
		this.memberManager = memberManager;
		this.cipherManager = cipherManager;
		this.messageManager = messageManager;
		this.customerManager = customerManager;
		this.smsMessageManager = smsMessageManager;
		this.certificateManager = certificateManager;
		this.freemarkerMailConfiguration = freemarkerMailConfiguration;
		this.timeStampTrackingManager= timeStampTrackingManager;

	}

	/**
	 * Renders the template, optionally attaches a PDF, signs the body, composes the headers, then
	 * posts unless the status is already DROPPED, and finally stores the message. No exception
	 * leaves this method: any failure sets the status to DROPPED and is logged, and
	 * messageManager.add is then skipped.
	 */
	@Override
	public void send(SaferMessage message) {

		ByteArrayOutputStream outputStream = null;

		try {
			outputStream = new ByteArrayOutputStream();
			// The model's "body" entry is overwritten only when bodyHtml is non-empty; otherwise
			// whatever the model already holds is kept.
			if (message.getBodyHtml() != null && !message.getBodyHtml().isEmpty()) {
				message.getModel().put("body", message.getBodyHtml());
			}
			// The trace code goes into the model under "trkcode" so the template can place it.
			message.getModel().put("trkcode", message.getTraceabilityCode());
			Template template = freemarkerMailConfiguration.getTemplate(message.getTemplate());

			String bodyContent = FreeMarkerTemplateUtils.processTemplateIntoString(template, message.getModel());

			Multipart multipart = new MimeMultipart();
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(bodyContent, "text/html; charset=utf-8");
			multipart.addBodyPart(bodyPart);

			// A null or zero-length file adds no attachment part. Whatever the file name, the
			// attachment is always labelled application/pdf.
			if (message.getFile() != null && message.getFile().length > 0) {
				MimeBodyPart attachmentPart = new MimeBodyPart();

				attachmentPart.setFileName(message.getFileName());
				DataSource ds = null;
				// se tiver senha
				if (!Strings.isNullOrEmpty(message.getFilePass())) {
					ByteArrayOutputStream docChipered = new ByteArrayOutputStream();
					// The one file password is passed for both password arguments of encryptPdf.
					cipherManager.encryptPdf(message.getFile(), docChipered, message.getFilePass(),
							message.getFilePass());
					ds = new ByteArrayDataSource(docChipered.toByteArray(), "application/pdf");
				}
				// se nao tiver senha
				else {
					ds = new ByteArrayDataSource(message.getFile(), "application/pdf");
				}
				attachmentPart.setDataHandler(new DataHandler(ds));

				multipart.addBodyPart(attachmentPart);
			}

			// The whole multipart is wrapped in a single body part because sign takes a
			// MimeBodyPart. Its multipart/signed result then replaces the local variable.
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setContent(multipart);

			// The sender address doubles as the keystore alias. A sender with no certificate in
			// the keystore ends in a CertificateException, which the generic catch turns into
			// DROPPED.
			multipart = sign(mimeBodyPart, KeyStoreLoader.getInstance().getKeystore(), message.getSender(),
					KeyStoreLoader.getInstance().getPassword());

			// The mailing date is set before composeMimeMessage runs, because that method copies
			// it into the Sent header.
			message.setMailing(new Date());
			SaferMimeMessage mimeMessage = composeMimeMessage(message);

			// The multipart's own content type carries the signed boundary and protocol
			// parameters, so it is reused here as-is.
			mimeMessage.setContent(multipart, multipart.getContentType());
			mimeMessage.writeTo(outputStream);

			// When a customer code is present, the customer is replaced by the entity loaded by
			// that code, just before storing.
			if (message.getCustomer() != null && !Strings.isNullOrEmpty(message.getCustomer().getCode())) {
				message.setCustomer(customerManager.getByCode(message.getCustomer().getCode()));
			}
			// A message that already arrives as DROPPED is not posted. It is still stored below
			// with its content and the DROPPED status.
			if (!Objects.isNull(message.getStatus()) && message.getStatus().equals(MessageStatus.DROPPED)) {
				logger.debug(">>> Addres: {}, com situacao: {} <<<", message.getRecipient(), message.getStatus());
			} else {

				logger.debug(">>> Addres: {}, com situacao: {} <<<", message.getRecipient(), message.getStatus());
				// The status becomes REQUEST before the post. A non-ok response becomes a
				// MessagingException, which the catch turns into DROPPED, so nothing is stored.
				message.setStatus(MessageStatus.REQUEST);
				Response response = requestToMailgun(message.getSender(), message.getRecipient(), mimeMessage);
				logger.info("Mailgun Response { code = {}, message = {} }", response.responseCode(),
						response.responseMessage());
				if (!response.isOk()) {
					throw new MessagingException(response.responseMessage());
				}
			}
			// The Message-ID is read only after writeTo, so the headers updated while writing are
			// in place.
			message.setId(mimeMessage.getMessageID());
			// The stored content is the full signed message text, decoded with the platform
			// default charset.
			message.setContent(new SaferMessageContent(outputStream.toString()));

			messageManager.add(message);
		} catch (TemplateException | IOException | MessagingException | UnrecoverableKeyException | KeyStoreException
				| InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException
				| CertStoreException | SMIMEException e) {
			// Both catch blocks act the same way: mark the message DROPPED and log it.
			message.setStatus(MessageStatus.DROPPED);
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			message.setStatus(MessageStatus.DROPPED);
			logger.error(e.getMessage(), e);
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Unlike send, this method lets every failure propagate to the caller. The message is stored
	 * only after Mailgun answers ok.
	 */
	@Override
	public void sendWithAttachment(SaferMessage message, String passwd)
			throws IOException, MessagingException, DocumentException, CertStoreException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, SMIMEException, CertificateException,
			NoSuchProviderException, InvalidAlgorithmParameterException, MailgunClientException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// A single timestamp serves as both the Sent header and the stored mailing date.
		Date sent = DateTime.now().toDate();

		try {

			InternetAddress sender = new InternetAddress(message.getSender(), mailPersonal);

			SaferMimeMessage mimeMessage = new SaferMimeMessage(Session.getInstance(new Properties(), null));

			mimeMessage.setFrom(sender);
			// The recipient string is used as one address here, with no comma splitting as in
			// composeMimeMessage.
			mimeMessage.addRecipient(Message.RecipientType.TO,
					new InternetAddress(message.getRecipient(), message.getRecipientName()));
			mimeMessage.setSubject(message.getSubject());
			mimeMessage.setSentDate(sent);

			Multipart multipart = new MimeMultipart();

			// html
			String htmlBodyPart = String.format("<html><body>%s%s</body></html>", message.getBodyHtml(),
					addTrackingImageToHtml(message.getTraceabilityCode()));

			// The body is bodyHtml followed by the tracking div inside an html/body wrapper. A
			// null bodyHtml is formatted as the text "null".
			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(htmlBodyPart, "text/html; charset=utf-8");
			multipart.addBodyPart(bodyPart);

			if (message.getDoc() != null) {

				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setFileName(message.getDoc().getOriginalFilename());
				DataSource ds = null;
				// A null passwd throws here. A blank or whitespace-only password sends the
				// document unencrypted. The encrypted bytes keep the upload's original content
				// type.
				if (!Strings.isNullOrEmpty(passwd.trim())) {
					ByteArrayOutputStream docChipered = new ByteArrayOutputStream();
					cipherManager.encryptPdf(message.getDoc().getBytes(), docChipered, passwd, passwd);
					ds = new ByteArrayDataSource(docChipered.toByteArray(), message.getDoc().getContentType());
				} else {
					ds = new ByteArrayDataSource(message.getDoc().getBytes(), message.getDoc().getContentType());
				}
				attachmentPart.setDataHandler(new DataHandler(ds));

				multipart.addBodyPart(attachmentPart);
			}

			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setContent(multipart);

			// The alias is the bare address taken from the sender, without the display name.
			multipart = sign(mimeBodyPart, KeyStoreLoader.getInstance().getKeystore(), sender.getAddress(),
					KeyStoreLoader.getInstance().getPassword());

			mimeMessage.setContent(multipart, multipart.getContentType());
			mimeMessage.writeTo(outputStream);

			// The stored fields and content are set before the post. On a non-ok response they
			// stay set, but the message is never passed to messageManager.
			message.setSender(sender.getAddress());
			message.setMailing(sent);
			message.setStatus(MessageStatus.REQUEST);
			message.setContent(new SaferMessageContent(outputStream.toString()));

			// Only an ok response sets the id and stores the message; anything else reaches the
			// caller as a MessagingException.
			Response response = requestToMailgun(message.getSender(), message.getRecipient(), mimeMessage);
			if (response.isOk()) {
				message.setId(mimeMessage.getMessageID());
				logger.info("Mailgun Response { code = {}, message = {} }", response.responseCode(),
						response.responseMessage());
				messageManager.add(message);
			} else {
				throw new MessagingException(response.responseMessage());
			}
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}

	SaferMimeMessage composeMimeMessage(SaferMessage message)
			throws UnsupportedEncodingException, MessagingException {
		SaferMimeMessage mimeMessage = new SaferMimeMessage(Session.getInstance(new Properties(), null));
		mimeMessage.setFrom(new InternetAddress(message.getSender(), mailPersonal));

		if (message.getRecipient() != null && message.getRecipient().length() > 0) {

			StringTokenizer tkRecipient = new StringTokenizer(message.getRecipient(), ",");
			while (tkRecipient.hasMoreTokens()) {
				mimeMessage.addRecipient(Message.RecipientType.TO,
						new InternetAddress(tkRecipient.nextToken(), message.getRecipientName()));
			}
		}

		if (message.getCc() != null && message.getCc().length() > 0) {
			StringTokenizer tkCC = new StringTokenizer(message.getCc(), ",");
			while (tkCC.hasMoreTokens()) {
				mimeMessage.addRecipient(Message.RecipientType.CC,
						new InternetAddress(tkCC.nextToken(), null));
			}
		}

		mimeMessage.setSubject(message.getSubject());
		mimeMessage.setSentDate(message.getMailing());
		return mimeMessage;
	}

	/**
	 * A new client is built with the configured user and key on every call. The sender and
	 * recipient strings are passed alongside the MIME message.
	 */
	public Response requestToMailgun(String sender, String recipient, SaferMimeMessage mimeMessage)
			throws MailgunClientException {

		MailgunClient mailgunClient = new MailgunClient(mailgunApiUser, mailgunApiKey);
		return mailgunClient.post(sender, recipient, mimeMessage);
	}

	/**
	 * Signs the body with the key and certificate stored under alias and returns a
	 * multipart/signed that holds the body and its signature. The signed attributes advertise the
	 * 3DES, 128-bit RC2 and DES capabilities, plus an encryption-key preference built from the
	 * certificate's subject DN and serial number.
	 */
	Multipart sign(MimeBodyPart body, KeyStore keystore, String alias, String certificatePass)
			throws KeyStoreException, InvalidAlgorithmParameterException, NoSuchAlgorithmException,
			NoSuchProviderException, UnrecoverableKeyException, CertStoreException, SMIMEException, MessagingException,
			CertificateException {
		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();

		SMIMECapabilityVector caps = new SMIMECapabilityVector();

		caps.addCapability(SMIMECapability.dES_EDE3_CBC);
		caps.addCapability(SMIMECapability.rC2_CBC, 128);
		caps.addCapability(SMIMECapability.dES_CBC);

		signedAttrs.add(new SMIMECapabilitiesAttribute(caps));

		// The certificate lookup comes first, so an unknown alias fails with a clear message
		// before any key is read.
		X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

		if (cert == null) {
			throw new CertificateException("Certificate not found with alias: " + alias);
		}

		IssuerAndSerialNumber issuerAndserial = new IssuerAndSerialNumber(
				new X509Name(cert.getSubjectDN().toString()), cert.getSerialNumber());
		signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(issuerAndserial));
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(cert);
		// The "BC" provider name means BouncyCastle must be registered as a JCA provider;
		// otherwise getInstance throws NoSuchProviderException.
		CertStore certsAndcrls = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "BC");
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		// The key entry is read with the same password for every alias. It is cast only when it is
		// a PrivateKey, so otherwise pk stays null.
		Key key = keystore.getKey(alias, certificatePass.toCharArray());
		PrivateKey pk = null;
		if (key instanceof PrivateKey) {
			pk = (PrivateKey) key;
		}
		// The signer uses a SHA-256 digest with the signed attributes above and no unsigned
		// attributes.
		gen.addSigner(pk, // chave privada
				cert, // certificado
				SMIMESignedGenerator.DIGEST_SHA256, new AttributeTable(signedAttrs), null);
		// The signer certificate is embedded so receivers can verify without fetching it.
		gen.addCertificatesAndCRLs(certsAndcrls);
		return gen.generate(body, "BC");
	}

	/**
	 * Rebuilds a stored raw MIME message: its From, TO and subject headers overwrite those fields
	 * of the message. The body is reshaped into a multipart/mixed carrying the tracking image,
	 * then signed, given fresh headers and posted. The message is stored only after Mailgun
	 * accepts it. Every exception is rethrown unchanged.
	 */
	@Override
	public void sendMime(SaferMessage message) throws MessagingException, IOException, NoSuchAlgorithmException,
			TSPException, CertificateException, KeyStoreException, NoSuchProviderException,
			UnrecoverableEntryException, OperatorCreationException, InvalidAlgorithmParameterException,
			CertStoreException, SMIMEException, MailgunClientException {

		ByteArrayOutputStream outputStream = null;
		try {
			outputStream = new ByteArrayOutputStream();
			// The stored MIME text is turned back into bytes with the platform default charset.
			InputStream is = new ByteArrayInputStream(message.getContent().getMimeMessage().getBytes());

			MimeMessage mime = new MimeMessage(Session.getInstance(new Properties(), null), is);

			message.setMailing(new Date());
			// The first From address becomes the sender, and so also the signing alias.
			message.setSender(((InternetAddress) mime.getFrom()[0]).getAddress());
			// The TO addresses are joined with commas so that composeMimeMessage can split them
			// again. CC is not taken from the parsed mail but left as the message's own field.
			message.setRecipient(Arrays.stream(mime.getRecipients(Message.RecipientType.TO))
					.map(address -> ((InternetAddress) address).getAddress()).collect(Collectors.joining(",")));
			message.setSubject(mime.getSubject());

			mime.writeTo(outputStream);
			Multipart mixedMultiPart = new MimeMultipart("mixed");

			if (mime.isMimeType("text/*")) { // mensagem de conteudo unico (se
												// for somente html ou somente
												// texto)
				if (mime.isMimeType("text/html")) {

					String textContent = (String) mime.getContent();
					String findStr = "stamp.png";

					// a imagem de rastreamento inserida tambem contem "stamp.png", por isso troca-se uma vez so,
					// e so quando a primeira ocorrencia esta dentro de uma tag (nao no texto visivel)
					int idxStamp = textContent.indexOf(findStr);
					// Worked case: in "<p>Hi</p><img src='x/stamp.png'>", the last "<" before
					// "stamp.png" opens the img tag and the last ">" before it closes "</p>", so
					// the match lies inside a tag. The text from that "<" to the next ">" is then
					// passed to String.replace. When stamp.png is absent, idxStamp is -1 and the
					// first test fails.
					int idxTag = textContent.lastIndexOf("<", idxStamp);
					if (idxStamp > -1 && idxTag > textContent.lastIndexOf(">", idxStamp)
							&& textContent.indexOf(">", idxStamp) > -1) {
						textContent = textContent.replace(
								textContent.substring(textContent.lastIndexOf("<", textContent.indexOf(findStr)))
										.substring(0, textContent
												.substring(textContent.lastIndexOf("<",
														textContent.indexOf(findStr)))
												.indexOf(">") + 1),
								addTrackingImageToHtml(message.getTraceabilityCode()));
					}

					message.setBodyHtml(textContent);
					// The original Content-Type header is reused, so the HTML keeps its declared
					// charset.
					String contentType = mime.getHeader("Content-Type")[0];
					MimeBodyPart bodyPart = new MimeBodyPart();
					bodyPart.setContent(textContent, contentType);
					mixedMultiPart.addBodyPart(bodyPart);

				} else { // se for text/plain
					// The original plain text is kept in bodyText, and the sent copy becomes HTML.
					// CRLF pairs become "<br />", so "a\r\nb" gives "a<br />b", while a lone "\n"
					// is left as it is.
					BodyPart htmlBodyPart = new MimeBodyPart();
					String textContent = (String) mime.getContent();

					message.setBodyText(textContent);

					textContent = textContent.replace("\r\n", "<br />");
					String contentType = "text/html; charset=utf-8";
					htmlBodyPart.setContent(String.format("<html><body>%s%s</body></html>", textContent,
							addTrackingImageToHtml(message.getTraceabilityCode())), contentType);
					mixedMultiPart.addBodyPart(htmlBodyPart);
				}
			} else { // mensagem MIME
				// Multipart content is walked recursively and flattened into the single mixed
				// multipart.
				Multipart multipart = (Multipart) mime.getContent();
				parseMailMultiPart(multipart, mixedMultiPart, message.getTraceabilityCode());
			}

			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			mimeBodyPart.setContent(mixedMultiPart);

			mixedMultiPart = sign(mimeBodyPart, KeyStoreLoader.getInstance().getKeystore(), message.getSender(),
					KeyStoreLoader.getInstance().getPassword());
			// A fresh stream is used so the stored content holds only the signed message written
			// below.
			outputStream = new ByteArrayOutputStream();

			SaferMimeMessage mimeMessage = composeMimeMessage(message);
			mimeMessage.setContent(mixedMultiPart, mixedMultiPart.getContentType());
			mimeMessage.writeTo(outputStream);
			// The status, content and id are all set before the post. A rejection is thrown to the
			// caller and the message is not stored.
			message.setStatus(MessageStatus.REQUEST);
			message.setContent(new SaferMessageContent(outputStream.toString()));
			message.setId(mimeMessage.getMessageID());

			// so grava depois que o Mailgun aceita; a recusa volta ao chamador como em sendWithAttachment
			Response response = requestToMailgun(message.getSender(), message.getRecipient(), mimeMessage);
			if (!response.isOk()) {
				throw new MessagingException(response.responseMessage());
			}
			messageManager.add(message);
		} catch (Exception ex) {
			throw ex;
		} finally {
			outputStream.close();
		}

	}

	/**
	 * Walks the parts in order and appends results to mixedMultiPart. Inline plain text becomes
	 * HTML with its own tracking image, and HTML gets its stamp tag replaced. Nested multiparts
	 * are flattened, except signed or encrypted ones, which are dropped whole along with signature
	 * parts. Any other part is kept only when its disposition is attachment, so a
	 * multipart/alternative yields two HTML parts.
	 */
	private void parseMailMultiPart(Multipart multipart, Multipart mixedMultiPart, String traceabilityCode)
			throws MessagingException, IOException {
		int contParts = multipart.getCount();

		for (int i = 0; i < contParts; i++) {

			BodyPart bodyPart = multipart.getBodyPart(i);

			// texto anexado (attachment) segue como anexo, no ultimo ramo abaixo
			if (bodyPart.isMimeType("text/plain") && !"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
				BodyPart htmlBodyPart = new MimeBodyPart();
				String textContent = (String) bodyPart.getContent();
				textContent = textContent.replace("\r\n", "<br />");
				String contentType = "text/html; charset=utf-8";
				String contentTransferEncoding = ((MimeBodyPart) bodyPart).getEncoding();
				htmlBodyPart.setContent(String.format("<html><body>%s%s</body></html>", textContent,
						addTrackingImageToHtml(traceabilityCode)), contentType);
				mixedMultiPart.addBodyPart(htmlBodyPart);

			} else if (bodyPart.isMimeType("text/html")) {
				String textContent = (String) bodyPart.getContent();
				String findStr = "stamp.png";

				// so troca a tag que contem "stamp.png", nao uma ocorrencia no texto visivel
				int idxStamp = textContent.indexOf(findStr);
				// This is the same inside-a-tag test as in sendMime: the "<" found must come after
				// the last ">" before the match.
				int idxTag = textContent.lastIndexOf("<", idxStamp);
				if (idxStamp > -1 && idxTag > textContent.lastIndexOf(">", idxStamp)
						&& textContent.indexOf(">", idxStamp) > -1) {

					textContent = textContent
							.replace(
									textContent.substring(textContent.lastIndexOf("<", textContent.indexOf(findStr)))
											.substring(0, textContent
													.substring(textContent.lastIndexOf("<",
															textContent.indexOf(findStr)))
													.indexOf(">") + 1),
									addTrackingImageToHtml(traceabilityCode));
				}
				// The part's own Content-Type header is kept for the rewritten HTML.
				String contentType = bodyPart.getHeader("Content-Type")[0];
				MimeBodyPart htmlBodyPart = new MimeBodyPart();
				htmlBodyPart.setContent(textContent, contentType);
				mixedMultiPart.addBodyPart(htmlBodyPart);
			} else if (bodyPart.isMimeType("multipart/*")) {
				// pulamos assinatura digital
				if (bodyPart.isMimeType("multipart/signed") || bodyPart.isMimeType("multipart/encrypted")) {
					continue;
				}
				MimeMultipart mimeMultipart = (MimeMultipart) bodyPart.getContent();
				parseMailMultiPart(mimeMultipart, mixedMultiPart, traceabilityCode);
			} else if (bodyPart.isMimeType("application/pkcs7-signature")) {
				continue;
			} else {
				// Parts without an attachment disposition, such as inline images, are not copied.
				if ("attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
					mixedMultiPart.addBodyPart(bodyPart);
				}
			}
		}

	}

	/**
	 * Metodo que monta o html da imagem de rastreamento
	 * 
	 * @param traceabilityCode
	 * @return
	 */
	private String addTrackingImageToHtml(String traceabilityCode) {
		return "<div align='right'><img src='http://" + this.webDomain + "/mail/" + traceabilityCode
				+ "/stamp.png'></div>";
	}

	/**
	 * Inserts the same tracking div just before the first "</body>", matched case-sensitively.
	 * HTML without that exact tag is returned unchanged.
	 */
	private String addTrackingImageToHtml(String html, SaferMessage currentSaferMessage) {

		StringBuffer sb = new StringBuffer();

		Pattern regex = Pattern.compile("</body>");
		Matcher matcher = regex.matcher(html);

		if (matcher.find()) {
			matcher.appendReplacement(sb,
					"<div align='right'><img src='http://" + this.webDomain + "/mail/"
							+ currentSaferMessage.getTraceabilityCode() + "/stamp.png'></div></body>");
			html = matcher.appendTail(sb).toString();
		}

		return html;
	}
}

/*
 * Builds outgoing mail from SaferMessage records, hands it to Mailgun through requestToMailgun and
 * stores it with messageManager. send renders a FreeMarker template and turns any failure into a
 * DROPPED status, while sendWithAttachment and sendMime let exceptions reach the caller. sendMime
 * re-parses a stored raw MIME text, records it as a timestamped Tracking, and rebuilds the body as
 * multipart/mixed around a multipart/related part that holds HTML with a remote tracking image and
 * an inline stamp image; parseMailMultiPart and multipartHasHtmlAndText walk nested multiparts for
 * this. In all three, when the sender's Member has an S/MIME certificate, the finished multipart
 * is signed as a whole, so the signature covers body and attachments.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.SaferMimeMessage;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.TimeStampTracking;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.CertificateManager;
import br.com.talbenex.safersend.core.service.CipherManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MailManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.StampProducer;
import br.com.talbenex.safersend.core.service.TimeStampTrackingManager;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.talbenex.safersend.core.util.SecureRandomNumber;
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
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.StringTokenizer;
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
import javax.persistence.NoResultException;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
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
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
public class DefaultMailManager implements MailManager {

	static final Logger LOG = LoggerFactory.getLogger(DefaultMailManager.class);

	/**
	 * Injected by field rather than through the constructor; only sendMime uses it, to render the
	 * stamp image that goes inline in the rebuilt body.
	 */
	@Autowired
	private StampProducer stampProducer;

	/**
	 * These collaborators are set only by the autowired constructor.
	 */
	private CipherManager cipherManager;
	private MessageManager messageManager;
	private CustomerManager customerManager;
	private MimeMessageParser mimeMessageParser;
	private MemberManager memberManager;
	private Configuration freemarkerMailConfiguration;
	private CertificateManager certificateManager;
	private TimeStampTrackingManager timeStampTrackingManager;

	/**
	 * Read on every call to requestToMailgun, which builds a new client from these credentials.
	 */
	@Value("${mailgun.api.user}")
	private String mailgunApiUser;

	@Value("${mailgun.api.key}")
	private String mailgunApiKey;

	@Value("${qrcode.enbale}")
	private Boolean qrCodeEnable;

	/**
	 * Host part of the remote tracking image URL built by addTrackingImageToHtml.
	 */
	@Value("${web.domain}")
	private String webDomain;

	/**
	 * Fallback From address, used only by sendWithAttachment when the message has no sender.
	 */
	@Value("${mail.from}")
	private String mailFrom;

	@Value("${mail.personal}")
	private String mailPersonal;

	/**
	 * Leaves every constructor-set collaborator null.
	 */
	public DefaultMailManager() {
	}

	@Autowired
	public DefaultMailManager(final MessageManager messageManager, final MemberManager memberManager,
			final CustomerManager customerManager, final CipherManager cipherManager,
			final Configuration freemarkerMailConfiguration, final CertificateManager certificateManager,
			final MimeMessageParser mimeMessageParser, final TimeStampTrackingManager timeStampTrackingManager) {
		this.memberManager = memberManager;
		this.cipherManager = cipherManager;
		this.messageManager = messageManager;
		this.customerManager = customerManager;
		this.freemarkerMailConfiguration = freemarkerMailConfiguration;
		this.certificateManager = certificateManager;
		this.mimeMessageParser = mimeMessageParser;
		this.timeStampTrackingManager = timeStampTrackingManager;
	}

	/**
	 * Renders the message template, attaches an optional PDF, signs when the sender has a
	 * certificate, adds headers, then sends and saves. No exception leaves this method: every
	 * failure only sets DROPPED on the passed message and logs it, so callers must check the
	 * status.
	 */
	@Override
	public void send(SaferMessage message) {

		ByteArrayOutputStream outputStream = null;
		try {

			outputStream = new ByteArrayOutputStream();

			// The "body" key is overwritten only by a non-empty bodyHtml; otherwise the template
			// sees whatever the model already held under that key.
			if (message.getBodyHtml() != null && !message.getBodyHtml().isEmpty()) {
				message.getModel().put("body", message.getBodyHtml());
			}

			// The traceability code is always exposed to the template as "trkcode".
			message.getModel().put("trkcode", message.getTraceabilityCode());

			// The template name stored on the message is resolved in the mail FreeMarker
			// configuration; a missing template surfaces as an IOException and drops the message.
			Template template = freemarkerMailConfiguration.getTemplate(message.getTemplate());
			String bodyContent = FreeMarkerTemplateUtils.processTemplateIntoString(template, message.getModel());

			Multipart multipart = new MimeMultipart();

			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(bodyContent, "text/html; charset=utf-8");
			multipart.addBodyPart(bodyPart);

			// An attachment is added only for a non-null, non-empty byte array, and it is always
			// labelled application/pdf whatever its file name.
			if (message.getFile() != null && message.getFile().length > 0) {
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setFileName(message.getFileName());
				DataSource ds = null;
				if (!Strings.isNullOrEmpty(message.getFilePass())) {
					ByteArrayOutputStream docChipered = new ByteArrayOutputStream();
					// The same filePass is passed for both password arguments; the encrypted bytes
					// replace the original in the attachment.
					cipherManager.encryptPdf(message.getFile(), docChipered, message.getFilePass(),
							message.getFilePass());
					ds = new ByteArrayDataSource(docChipered.toByteArray(), "application/pdf");
				} else {
					ds = new ByteArrayDataSource(message.getFile(), "application/pdf");
				}
				attachmentPart.setDataHandler(new DataHandler(ds));
				multipart.addBodyPart(attachmentPart);
			}

			// Any exception from this lookup, such as a sender with no member record, falls into
			// the catch blocks and drops the message, unlike sendWithAttachment, which sends
			// unsigned in that case.
			Member member = memberManager.get(message.getSender());
			if (member.getSmimeCertificate() != null) {

				SMIMESignedGenerator gen = certificateManager.getSignedGenerator(member.getSmimeCertificate());
				// The whole multipart, body plus attachment, is wrapped in one part so the signed
				// multipart returned by the generator replaces it and covers both.
				MimeBodyPart mimeBodyPart = new MimeBodyPart();
				mimeBodyPart.setContent(multipart);
				multipart = gen.generate(mimeBodyPart);
			}

			// The same date is kept on the saved record as the mailing time.
			message.setMailing(new Date());
			final SaferMimeMessage mimeMessage = composeMimeMessage(message);

			// The multipart supplies its own content type, which carries its boundary, or the
			// signed type after signing.
			mimeMessage.setContent(multipart, multipart.getContentType());
			// For a MimeMessage, writeTo first saves pending changes, filling headers such as
			// Message-ID, so the buffer holds the exact text later stored and the ID read below is
			// set.
			mimeMessage.writeTo(outputStream);

			// A customer given only by code is replaced with the full record looked up by that
			// code before saving.
			if (message.getCustomer() != null && !Strings.isNullOrEmpty(message.getCustomer().getCode())) {
				message.setCustomer(customerManager.getByCode(message.getCustomer().getCode()));
			}

			// A message that comes in already DROPPED is built and saved but never sent. Every
			// other status is set to REQUEST and sent; a refused request ends as DROPPED below.
			if (!Objects.isNull(message.getStatus()) && message.getStatus().equals(MessageStatus.DROPPED)) {
				LOG.debug(">>> Endereco: " + message.getRecipient() + ", com situacao: " + message.getStatus() + " <<<");
			} else {
				LOG.debug(">>> Endereco: " + message.getRecipient() + ", com situacao: " + message.getStatus() + " <<<");
				message.setStatus(MessageStatus.REQUEST);
				Response response = requestToMailgun(message.getSender(), message.getRecipient(), mimeMessage);
				LOG.info(response.toString());
				if (!response.isOk()) {
					// Thrown so the MessagingException catch below sets DROPPED; the message then
					// is not saved.
					throw new MessagingException(response.responseMessage());
				}
			}

			// Only reached after a successful build and, unless DROPPED, a request Mailgun
			// accepted. The failure branches below just set DROPPED and log, so a failed message
			// is never saved here, and the caller sees only the changed status.
			message.setId(mimeMessage.getMessageID());
			// The buffered bytes are decoded with the platform default charset.
			message.setContent(new SaferMessageContent(outputStream.toString()));
			messageManager.add(message);
		} catch (TemplateException e) {
			// Each catch block does the same: mark DROPPED and log. The final Exception catch also
			// covers runtime errors from the collaborators.
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (IOException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (MessagingException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (KeyStoreException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (SMIMEException e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} catch (Exception e) {
			message.setStatus(MessageStatus.DROPPED);
			LOG.error(e.getMessage(), e);
		} finally {
			try {
				// Closing a ByteArrayOutputStream has no effect on its contents; this only
				// releases the reference by contract.
				outputStream.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Sends an uploaded document with an HTML body and the remote tracking image, optionally
	 * encrypting the document with passwd. Unlike send, every failure propagates to the caller,
	 * and the message is saved only after Mailgun accepts the request.
	 */
	@Override
	public void sendWithAttachment(SaferMessage message, String passwd)
			throws IOException, MessagingException, DocumentException, CertStoreException, UnrecoverableEntryException,
			NoSuchAlgorithmException, KeyStoreException, SMIMEException, CertificateException, NoSuchProviderException,
			InvalidAlgorithmParameterException, MailgunClientException, OperatorCreationException {

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// One timestamp serves both the Date header and the stored mailing time, so the two match
		// exactly.
		Date sent = DateTime.now().toDate();
		try {

			InternetAddress sender = null;
			if (message.getSender() != null) {
				sender = new InternetAddress(message.getSender());
			} else {
				sender = new InternetAddress(mailFrom);
			}

			// The empty Session only supports building and writing the message; delivery goes
			// through requestToMailgun, not this session's transport.
			SaferMimeMessage mimeMessage = new SaferMimeMessage(Session.getInstance(new Properties(), null));
			mimeMessage.setFrom(sender);
			// The whole recipient string becomes one address here, unlike composeMimeMessage,
			// which splits it on commas.
			mimeMessage.addRecipient(Message.RecipientType.TO,
					new InternetAddress(message.getRecipient(), message.getRecipientName()));
			mimeMessage.setSubject(message.getSubject());
			mimeMessage.setSentDate(sent);

			Multipart multipart = new MimeMultipart();

			String htmlBodyPart = String.format("<html><body>%s%s</body></html>", message.getBodyHtml(),
					addTrackingImageToHtml(message.getTraceabilityCode()));

			MimeBodyPart bodyPart = new MimeBodyPart();
			bodyPart.setContent(htmlBodyPart, "text/html; charset=utf-8");
			multipart.addBodyPart(bodyPart);

			if (message.getDoc() != null && message.getDoc().getSize() > 0) {
				MimeBodyPart attachmentPart = new MimeBodyPart();
				attachmentPart.setFileName(message.getDoc().getOriginalFilename());
				DataSource ds = null;
				// A password of only spaces counts as none and leaves the document unencrypted; a
				// non-blank one is used untrimmed.
				if (!Strings.isNullOrEmpty(passwd.trim())) {
					ByteArrayOutputStream docChipered = new ByteArrayOutputStream();
					cipherManager.encryptPdf(message.getDoc().getBytes(), docChipered, passwd, passwd);
					// Unlike send, the attachment keeps the content type of the upload, encrypted
					// or not.
					ds = new ByteArrayDataSource(docChipered.toByteArray(), message.getDoc().getContentType());
				} else {
					ds = new ByteArrayDataSource(message.getDoc().getBytes(), message.getDoc().getContentType());
				}
				attachmentPart.setDataHandler(new DataHandler(ds));
				multipart.addBodyPart(attachmentPart);
			}

			try {
				Member member = memberManager.get(message.getSender());
				if (member.getSmimeCertificate() != null) {
					SMIMESignedGenerator gen = certificateManager.getSignedGenerator(member.getSmimeCertificate());
					MimeBodyPart mimeBodyPart = new MimeBodyPart();
					mimeBodyPart.setContent(multipart);
					multipart = gen.generate(mimeBodyPart);
				}
			} catch (NoResultException e) {
				LOG.info(e.getMessage() + " - " + message.getSender());
			}

			mimeMessage.setContent(multipart, multipart.getContentType());
			mimeMessage.writeTo(outputStream);

			// The stored sender is the bare address, which is mailFrom when the message had none.
			message.setSender(sender.getAddress());
			message.setMailing(sent);
			message.setStatus(MessageStatus.REQUEST);
			// Content is stored from the buffer before the request, so the saved text is exactly
			// what was written out.
			message.setContent(new SaferMessageContent(outputStream.toString()));

			Response response = requestToMailgun(message.getSender(), message.getRecipient(), mimeMessage);
			if (!response.isOk()) {
				// Thrown before the ID is set or the message saved; the finally block still runs.
				throw new MessagingException(response.responseMessage());
			}

			message.setId(mimeMessage.getMessageID());

			LOG.info("Mailgun Response { code = {}, message = {} }", response.responseCode(), response.responseMessage());
			messageManager.add(message);

		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
				LOG.error(e.getMessage(), e);
			}
		}
	}

	SaferMimeMessage composeMimeMessage(final SaferMessage message)
			throws UnsupportedEncodingException, MessagingException {
		final SaferMimeMessage mimeMessage = new SaferMimeMessage(Session.getInstance(new Properties(), null));
		// The sender string is used as the From address as it stands, with no personal name.
		mimeMessage.setFrom(new InternetAddress(message.getSender()));

		// Recipient and Cc are comma-separated lists, and each token becomes a separate address.
		// The recipient name goes to the To addresses only. Empty strings add no addresses.
		if (message.getRecipient() != null && message.getRecipient().length() > 0) {

			final StringTokenizer tkRecipient = new StringTokenizer(message.getRecipient(), ",");
			while (tkRecipient.hasMoreTokens()) {
				mimeMessage.addRecipient(Message.RecipientType.TO,
						new InternetAddress(tkRecipient.nextToken(), message.getRecipientName()));
			}

		}

		if (message.getCc() != null && message.getCc().length() > 0) {
			final StringTokenizer tkCC = new StringTokenizer(message.getCc(), ",");
			while (tkCC.hasMoreTokens()) {
				mimeMessage.addRecipient(Message.RecipientType.CC,
						new InternetAddress(tkCC.nextToken(), null));
			}
		}

		mimeMessage.setSubject(message.getSubject());

		// Uses the stored mailing date, which send sets just before composing.
		mimeMessage.setSentDate(message.getMailing());

		return mimeMessage;
	}

	/**
	 * A new client is made per call from the configured credentials. Every caller in this class
	 * treats a response whose isOk is false as a failed send.
	 */
	public Response requestToMailgun(String sender, String recipient, final SaferMimeMessage mimeMessage)
			throws MailgunClientException {

		MailgunClient mailgunClient = new MailgunClient(mailgunApiUser, mailgunApiKey);

		return mailgunClient.post(sender, recipient, mimeMessage);
	}

	/**
	 * Re-sends a stored raw MIME message as a new SaferMessage built from its headers, with
	 * tracking added. The input saferMessage is only read: its content is parsed, and the new
	 * record gets the sender's account, a REQUEST status, a Tracking whose payload is the original
	 * text and the rebuilt, possibly signed, content.
	 */
	@Override
	public void sendMime(SaferMessage saferMessage) throws MessagingException, IOException, NoSuchAlgorithmException,
			TSPException, CertificateException, KeyStoreException, NoSuchProviderException, UnrecoverableEntryException,
			OperatorCreationException, InvalidAlgorithmParameterException, CertStoreException, SMIMEException,
			MailgunClientException {

		ByteArrayOutputStream outputStream = null;

		try {
			SaferMessage message = new SaferMessage();
			Multipart multipart = null;

			outputStream = new ByteArrayOutputStream();

			// The stored MIME text is turned back into bytes with the platform default charset for
			// parsing.
			final InputStream is = new ByteArrayInputStream(saferMessage.getContent().getMimeMessage().getBytes());

			MimeMessage mime = new MimeMessage(Session.getInstance(new Properties(), null), is);

			// Only the first From address is used. Every To address is carried over, without its
			// display name, as the comma-separated list that composeMimeMessage splits.
			Member member = memberManager.get(((InternetAddress) mime.getFrom()[0]).getAddress());

			// The account comes from the member found for the first From address, so a sender with
			// no member record stops the resend here.
			message.setAccount(member.getAccount());
			message.setMailing(new Date());
			message.setSender(((InternetAddress) mime.getFrom()[0]).getAddress());
			message.setRecipient(Arrays.stream(mime.getRecipients(Message.RecipientType.TO))
					.map(address -> ((InternetAddress) address).getAddress()).collect(Collectors.joining(",")));
			message.setSubject(mime.getSubject());

			// The parsed original is written out and becomes the payload of the sent Tracking.
			mime.writeTo(outputStream);

			/**
			 * Generate tracking sent payload
			 */
			Tracking sentTracking = new Tracking();
			sentTracking.setNotificationDate(new Date());
			sentTracking.setPayload(outputStream.toString());
			sentTracking.setNotificationType(NotificationType.REQUEST);

			// The timestamp record made from the payload provides the time and serial number that
			// are drawn into the stamp image.
			TimeStampTracking timeStampTracking = timeStampTrackingManager.createTimeStampTracking(sentTracking,
					sentTracking.getPayload());

			byte[] timeStampImage = stampProducer.getStamp(timeStampTracking.getTimeTracking(),
					String.valueOf(timeStampTracking.getSerialNumber()));

			timeStampTracking.setTimeStampImage(timeStampImage);
			// The random value ties the img tag in trkDiv, through "cid:", to the image part whose
			// Content-ID is the same value in angle brackets.
			String TrkCid = SecureRandomNumber.getRandomSequence();
			// Both this img id and the remote image URL from addTrackingImageToHtml contain
			// "stamp.png", which is what the stripping loops below search for when a message
			// passes through again.
			String trkDiv = "<div align='right'><img id=\"stamp.png\" src=\"cid:" + TrkCid + "\" /></div>";

			// The result nests as mixed, holding attachments and one related part, and related,
			// holding the HTML body with the inline images it refers to by cid.
			Multipart mixedMultiPart = new MimeMultipart("mixed");
			Multipart relatedMultipart = new MimeMultipart("related");

			if (mime.isMimeType("text/*")) {

				if (mime.isMimeType("text/html")) {
					String textContent = (String) mime.getContent();
					int lastIndex = 0;
					String findStr = "stamp.png";
					if (textContent.indexOf(findStr) > -1) {
						lastIndex = textContent.indexOf(findStr);
						while (lastIndex != -1) {
							// Strips every tag that contains "stamp.png", so images left by an
							// earlier pass through this method do not pile up. A match is inside a
							// tag when a '<' comes before it with no '>' in between and a '>'
							// follows it; that tag and every copy of it are removed with replace and
							// the search goes on where it stood. A match in the visible text is kept
							// and the search goes on after it.
							int idxTag = textContent.lastIndexOf("<", lastIndex);
							if (idxTag > textContent.lastIndexOf(">", lastIndex) && textContent.indexOf(">", lastIndex) > -1) {
								textContent = textContent.replace(textContent.substring(idxTag, textContent.indexOf(">", lastIndex) + 1), "");
								lastIndex = idxTag - 1;
							}
							lastIndex = textContent.indexOf(findStr, lastIndex + 1);
						}
					}
					message.setBodyHtml(textContent);

					// The rebuilt HTML keeps the original Content-Type header, and so its charset.
					String contentType = mime.getHeader("Content-Type")[0];

					// The tracking image and stamp are put just before the last "</body>", matched
					// without regard to case, or at the end of an HTML that has no "</body>".
					int idxLastBody = textContent.toLowerCase().lastIndexOf("</body>");
					if (idxLastBody == -1) {
						idxLastBody = textContent.length();
					}

					if (idxLastBody > -1) {
						String iniBody = textContent.substring(0, idxLastBody);
						String endBody = textContent.substring(idxLastBody);
						// For "<html><body><p>Hi</p></body></html>" the tracking div and the stamp
						// div go between "</p>" and "</body>".
						String bodyHtml = iniBody.concat(addTrackingImageToHtml(message.getTraceabilityCode()))
								.concat(trkDiv).concat(endBody);

						MimeBodyPart bodyPart = new MimeBodyPart();
						bodyPart.setContent(bodyHtml, contentType);
						relatedMultipart.addBodyPart(bodyPart);

						MimeBodyPart bodyPartTrkImg = new MimeBodyPart();

						bodyPartTrkImg.setDataHandler(
								new DataHandler(new ByteArrayDataSource(timeStampImage, "image/png")));
						bodyPartTrkImg.setContentID("<" + TrkCid + ">");
						bodyPartTrkImg.setFileName("tracking.png");
						relatedMultipart.addBodyPart(bodyPartTrkImg);
					}
				} else {
					BodyPart htmlBodyPart = new MimeBodyPart();
					String textContent = (String) mime.getContent();
					// The stored body text keeps the original plain text; only the sent copy
					// becomes HTML.
					message.setBodyText(textContent);
					// Only CRLF pairs become line breaks: "a\r\nb" gives "a<br />b", while a lone
					// LF is left as is.
					textContent = textContent.replace("\r\n", "<br />");
					String contentType = "text/html; charset=utf-8";
					htmlBodyPart.setContent(
							String.format("<html><body>%s%s%s</body></html>", textContent,
									addTrackingImageToHtml(message.getTraceabilityCode()), trkDiv),
							contentType);
					relatedMultipart.addBodyPart(htmlBodyPart);

					MimeBodyPart bodyPartTrkImg = new MimeBodyPart();
					bodyPartTrkImg.setDataHandler(new DataHandler(new ByteArrayDataSource(timeStampImage, "image/png")));
					bodyPartTrkImg.setContentID("<" + TrkCid + ">");
					bodyPartTrkImg.setFileName("tracking.png");
					relatedMultipart.addBodyPart(bodyPartTrkImg);
				}

				// The related part is always the only child of mixed in the single-part case.
				BodyPart relatedBodyPart = new MimeBodyPart();
				relatedBodyPart.setContent(relatedMultipart);
				mixedMultiPart.addBodyPart(relatedBodyPart);

			} else {

				// In this branch parseMailMultiPart adds attachments to mixed while walking, and
				// related is appended after, so attachments come before the body in the rebuilt
				// message.
				multipart = (Multipart) mime.getContent();

				// Both flags are gathered over the whole tree first, since parseMailMultiPart
				// needs to know about an HTML part before it meets a plain one.
				Pair<Boolean, Boolean> hasHtmlAndText = multipartHasHtmlAndText(multipart,
						new MutablePair<Boolean, Boolean>(false, false));

				parseMailMultiPart(multipart, mixedMultiPart, relatedMultipart, trkDiv, TrkCid, timeStampImage,
						message.getTraceabilityCode(), hasHtmlAndText.getLeft() && hasHtmlAndText.getRight());

				// A message whose walk put nothing into related, for example one with only
				// attachments, gets no related part.
				if (relatedMultipart.getCount() > 0) {
					BodyPart relatedBodyPart = new MimeBodyPart();
					relatedBodyPart.setContent(relatedMultipart);
					mixedMultiPart.addBodyPart(relatedBodyPart);
				}
			}

			// Signing replaces mixed with the signed multipart that wraps it, so the signature
			// covers the tracking images and attachments too.
			if (member.getSmimeCertificate() != null) {
				SMIMESignedGenerator gen = certificateManager.getSignedGenerator(member.getSmimeCertificate());
				MimeBodyPart mimeBodyPart = new MimeBodyPart();
				mimeBodyPart.setContent(mixedMultiPart);
				mixedMultiPart = gen.generate(mimeBodyPart);
			}

			// A fresh buffer is needed because the first one still holds the original message,
			// already stored as the tracking payload.
			outputStream = new ByteArrayOutputStream();

			// Headers come from the fields copied from the parsed original, with the To list as
			// the joined addresses.
			SaferMimeMessage mimeMessage = composeMimeMessage(message);

			mimeMessage.setContent(mixedMultiPart, mixedMultiPart.getContentType());
			mimeMessage.writeTo(outputStream);

			// Status, content, tracking and ID are all set before the request, but the message is
			// saved only after Mailgun accepts it.
			message.setStatus(MessageStatus.REQUEST);
			message.setContent(new SaferMessageContent(outputStream.toString()));
			message.addTracking(sentTracking);

			// Setting message-id
			message.setId(mimeMessage.getMessageID());

			// The message is saved only after Mailgun accepts the request. A refusal is thrown
			// back to the caller as MessagingException, as in sendWithAttachment.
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
	 * Walks the multipart tree depth first and sets left when any text/html part is found and
	 * right for any text/plain part, recursing into every nested multipart. The same pair is
	 * mutated and returned. Unlike parseMailMultiPart, it also looks inside signed and encrypted
	 * multiparts and counts text/plain attachments, so an HTML body plus a text/plain attachment
	 * yields true for both.
	 */
	private Pair<Boolean, Boolean> multipartHasHtmlAndText(Multipart multipart,
			MutablePair<Boolean, Boolean> hasHtmlAndText) throws MessagingException, IOException {
		int contParts = multipart.getCount();
		for (int i = 0; i < contParts; i++) {
			BodyPart bodyPart = multipart.getBodyPart(i);

			if (bodyPart.isMimeType("text/html")) {
				hasHtmlAndText.setLeft(true);
			} else if (bodyPart.isMimeType("text/plain")) {
				hasHtmlAndText.setRight(true);
			} else if (bodyPart.isMimeType("multipart/*")) {
				multipartHasHtmlAndText((MimeMultipart) bodyPart.getContent(), hasHtmlAndText);
			}
		}

		return hasHtmlAndText;
	}

	/**
	 * Walks one multipart level and copies its parts into the new structure, recursing into nested
	 * multiparts. Bodies go into related with tracking added, inline parts with a Content-ID go
	 * into related, parts marked attachment go into mixed, and every other part is left out.
	 */
	private void parseMailMultiPart(Multipart multipart, Multipart mixedMultiPart, Multipart relatedMultipart,
			String trkDiv, String TrkCid, byte[] timeStampImage, String traceabilityCode, Boolean hasHtmlWithText)
			throws MessagingException, IOException {

		int contParts = multipart.getCount();

		for (int i = 0; i < contParts; i++) {

			BodyPart bodyPart = multipart.getBodyPart(i);
			// Plain text is turned into HTML only when the tree has no text/html part along with
			// it. When both exist, the plain alternative is skipped so only one HTML body gets the
			// tracking image. A lone text/plain is wrapped in html and body tags with CRLF changed
			// to <br />. A text/plain attachment is kept as an attachment below.
			if (bodyPart.isMimeType("text/plain") && !hasHtmlWithText
					&& !"attachment".equalsIgnoreCase(bodyPart.getDisposition())) {

				BodyPart htmlBodyPart = new MimeBodyPart();
				String textContent = (String) bodyPart.getContent();
				textContent = textContent.replace("\r\n", "<br />");
				String contentType = "text/html; charset=utf-8";
				htmlBodyPart.setContent(String.format("<html><body>%s%s%s</body></html>", textContent,
						addTrackingImageToHtml(traceabilityCode), trkDiv), contentType);
				relatedMultipart.addBodyPart(htmlBodyPart);

				MimeBodyPart bodyPartTrkImg = new MimeBodyPart();
				bodyPartTrkImg.setDataHandler(new DataHandler(new ByteArrayDataSource(timeStampImage, "image/png")));
				bodyPartTrkImg.setContentID("<" + TrkCid + ">");
				bodyPartTrkImg.setFileName("tracking.png");
				relatedMultipart.addBodyPart(bodyPartTrkImg);

			} else if (bodyPart.isMimeType("text/html")) {
				BodyPart htmlBodyPart = new MimeBodyPart();
				String textContent = (String) bodyPart.getContent();
				int lastIndex = 0;
				String findStr = "stamp.png";
				if (textContent.indexOf(findStr) > -1) {
					lastIndex = textContent.indexOf(findStr);
					while (lastIndex != -1) {
						// Strips every tag that contains "stamp.png", so images left by an earlier
						// pass through this method do not pile up. Each pass takes the match's tag
						// (a '<' before it with no '>' in between, and a '>' after it), removes every
						// copy and searches again where it stood. A match in the visible text is
						// kept and the search goes on after it.
						int idxTag = textContent.lastIndexOf("<", lastIndex);
						if (idxTag > textContent.lastIndexOf(">", lastIndex) && textContent.indexOf(">", lastIndex) > -1) {
							textContent = textContent.replace(textContent.substring(idxTag, textContent.indexOf(">", lastIndex) + 1), "");
							lastIndex = idxTag - 1;
						}
						lastIndex = textContent.indexOf(findStr, lastIndex + 1);
					}
				}

				// The part's own Content-Type header is reused for the rebuilt HTML, keeping its
				// charset.
				String contentType = bodyPart.getHeader("Content-Type")[0];

				// When the HTML has no "</body>", the tracking image and stamp go at its end.
				int idxLastBody = textContent.toLowerCase().lastIndexOf("</body>");
				if (idxLastBody == -1) {
					idxLastBody = textContent.length();
				}

				if (idxLastBody > -1) {

					String iniBody = textContent.substring(0, idxLastBody);
					String endBody = textContent.substring(idxLastBody);
					String bodyHtml = iniBody.concat(addTrackingImageToHtml(traceabilityCode)).concat(trkDiv)
							.concat(endBody);
					htmlBodyPart.setContent(bodyHtml, contentType);
					relatedMultipart.addBodyPart(htmlBodyPart);

					// Each HTML or converted text body adds its own image part, so two bodies give
					// two image parts with the same Content-ID.
					MimeBodyPart bodyPartTrkImg = new MimeBodyPart();

					bodyPartTrkImg.setDataHandler(new DataHandler(new ByteArrayDataSource(timeStampImage, "image/png")));
					bodyPartTrkImg.setContentID("<" + TrkCid + ">");
					bodyPartTrkImg.setFileName("tracking.png");
					relatedMultipart.addBodyPart(bodyPartTrkImg);
				}

			} else if (bodyPart.isMimeType("multipart/*")) {
				// Signed or encrypted subtrees are dropped whole, so any body inside them is not
				// copied.
				if (bodyPart.isMimeType("multipart/signed") || bodyPart.isMimeType("multipart/encrypted")) {
					// signed or encrypted parts are skipped
				} else {
					parseMailMultiPart((MimeMultipart) bodyPart.getContent(), mixedMultiPart, relatedMultipart, trkDiv,
							TrkCid, timeStampImage, traceabilityCode, hasHtmlWithText);
				}
			} else {
				// Inline parts with a Content-ID stay with the body, except one named
				// "tracking.png", which is the stamp image added by an earlier pass and is
				// replaced by the new one; a part with no file name is always kept.
				if (bodyPart.getHeader("Content-ID") != null) {
					if (bodyPart.getFileName() != null && !bodyPart.getFileName().equals("tracking.png")) {
						relatedMultipart.addBodyPart(bodyPart);
					} else if (bodyPart.getFileName() == null) {
						relatedMultipart.addBodyPart(bodyPart);
					}
				}

				else if (bodyPart.isMimeType("application/pkcs7-signature")) {
					// signatures are not copied
				} else if ("attachment".equalsIgnoreCase(bodyPart.getDisposition())) {
					// Only parts explicitly marked attachment reach mixed; a non-body part with
					// neither a Content-ID nor that disposition is not copied.
					mixedMultiPart.addBodyPart(bodyPart);
				}
			}
		}

	}

	private String addTrackingImageToHtml(String traceabilityCode) {

		return "<div align='right'><img src='https://" + webDomain + "/mail/" + traceabilityCode
				+ "/stamp.png'></div>";
	}

}

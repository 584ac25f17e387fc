/*
 * Specializes MimeMessage so that its Message-ID header is a random UUID rather than the value
 * JavaMail would otherwise generate; every constructor only forwards to the matching MimeMessage
 * constructor.
 */
package br.com.talbenex.safersend.core;

import java.io.InputStream;
import java.util.UUID;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeMessage;

public class SaferMimeMessage extends MimeMessage {

	public SaferMimeMessage(Session session) {
		super(session);
	}

	public SaferMimeMessage(Session session, InputStream is) throws MessagingException {
		super(session, is);
	}

	public SaferMimeMessage(MimeMessage source) throws MessagingException {
		super(source);
	}

	protected SaferMimeMessage(Folder folder, int msgnum) {
		super(folder, msgnum);
	}

	protected SaferMimeMessage(Folder folder, InputStream is, int msgnum) throws MessagingException {
		super(folder, is, msgnum);
	}

	protected SaferMimeMessage(Folder folder, InternetHeaders headers, byte[] content, int msgnum) throws MessagingException {
		super(folder, headers, content, msgnum);
	}

	/**
	 * MimeMessage calls updateMessageID while updating headers during saveChanges, so each save
	 * replaces any earlier Message-ID with a fresh UUID that has no angle brackets or domain part.
	 */
	protected void updateMessageID() throws MessagingException {
		// Message-ID is a plain random UUID
		this.setHeader("Message-ID", UUID.randomUUID().toString());
	}
}

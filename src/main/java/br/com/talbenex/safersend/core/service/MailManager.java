/*
 * Contract for sending a SaferMessage in three ways: a plain send, a send with an attachment that
 * takes a password, and a MIME send. The checked exceptions of the last two show that they involve
 * PDF handling, key stores, S/MIME signing and a mail client, and sendMime also involves
 * time-stamping.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.mailgun.exception.MailgunClientException;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;

import javax.mail.MessagingException;

import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;

/**
 * 
 *         Defines contract for MailManager
 */
public interface MailManager {

	/**
	 * Declares plain Exception, so callers get every failure without a specific type to tell them
	 * apart.
	 */
	void send(SaferMessage saferMessage) throws Exception;

	/**
	 * Takes the password as its own argument, separate from the message, and declares PDF, key
	 * store, S/MIME and mail-client errors.
	 */
	void sendWithAttachment(SaferMessage saferMessage, String passwd)
			throws IOException, MessagingException, DocumentException, CertStoreException, UnrecoverableEntryException, NoSuchAlgorithmException, 
			KeyStoreException, SMIMEException, CertificateException, NoSuchProviderException, InvalidAlgorithmParameterException, MailgunClientException, 
			OperatorCreationException;

	/**
	 * Also declares TSPException, so only this send can fail during time-stamp handling.
	 */
	void sendMime(SaferMessage saferMessage) throws MessagingException, IOException, NoSuchAlgorithmException, 
			TSPException, CertificateException, KeyStoreException, NoSuchProviderException, 
			UnrecoverableEntryException, OperatorCreationException, InvalidAlgorithmParameterException, 
			CertStoreException, SMIMEException, MailgunClientException;
}

package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.exception.CommunicationManagerException;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.mail.internet.InternetAddress;

/**
 * 
 *         Defines contract for CommunicationManager
 */
public interface CommunicationManager {

	void sendMail(String to, String subject, String body, String from) throws CommunicationManagerException;

	/**
	 * Renders the template in file with params before sending.
	 */
	void sendMailWithTemplate(InternetAddress to, String title, String file, String sender, String senderName,
			Map<String, String> params) throws CommunicationManagerException;

	/**
	 * Same as the other template send, also carrying decryptedStream with the mail.
	 */
	void sendMailWithTemplate(InternetAddress to, String title, String file, String sender, String senderName,
			Map<String, String> params, ByteArrayOutputStream decryptedStream) throws CommunicationManagerException;
}

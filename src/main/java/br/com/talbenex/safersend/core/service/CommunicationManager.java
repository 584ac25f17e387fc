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

	void sendMail(String from, String to, String subject, String body) throws CommunicationManagerException;

	/**
	 * Renders templateToUse with parametersToTemplate before sending.
	 */
	void sendMailWithTemplate(InternetAddress addressTo, String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate) throws CommunicationManagerException;

	/**
	 * Same as the other template send, also attaching report to the mail as a PDF.
	 */
	void sendMailWithTemplate(InternetAddress addressTo, String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate, ByteArrayOutputStream report) throws CommunicationManagerException;
}

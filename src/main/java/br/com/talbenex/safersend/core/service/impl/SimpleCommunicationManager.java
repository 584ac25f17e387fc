/*
 * Sends email through Spring's JavaMailSender, either as plain text or as HTML rendered from a
 * FreeMarker template. The shorter overloads fill in the configured sender address and personal
 * name, then delegate to the full versions. The template versions build a model with "to" and
 * "body" and then copy in the caller's parameters. The report versions also attach a PDF. The
 * listed checked exceptions are wrapped in CommunicationManagerException.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.exception.CommunicationManagerException;
import br.com.talbenex.safersend.core.service.CommunicationManager;

import com.google.common.base.Strings;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
/**
 * This class contains methods related to Email Messages.
 */
public class SimpleCommunicationManager implements CommunicationManager {

	private JavaMailSender mailSender;
	private Configuration freemarkerMailConfiguration;

	@Value("${mail.from}")
	private String from;

	@Value("${mail.personal}")
	private String personal;

	@Value("${template.directory}")
	private String templateDirectory;
	
	/**
	 * Constructor that receives a JavaMailSender and a Spring Freemarker Configuration.
	 * @param mailSender Java Mail Sender, which set the Subject, To, Body, ect.
	 * @param freemarkerMailConfiguration Spring Freemarker Configuration.
	 */
	@Autowired
	public SimpleCommunicationManager(JavaMailSender mailSender,
			Configuration freemarkerMailConfiguration) {
		this.mailSender = mailSender;
		this.freemarkerMailConfiguration = freemarkerMailConfiguration;
	}

	public void sendMail(String to, String subject, String body)
			throws CommunicationManagerException {

		// Uses the mail.from property as the sender.
		sendMail(from, to, subject, body);
	}

	@Override
	public void sendMail(String from, String to, String subject, String body)
			throws CommunicationManagerException {
		try {
			MimeMessage message = mailSender.createMimeMessage();
			// Non-multipart UTF-8 message. setText(body) sends the body as plain text.
			MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");

			helper.setFrom(from);
			helper.setTo(to);
			helper.setSubject(subject);
			helper.setText(body);

			mailSender.send(message);

		} catch (MessagingException e) {
			throw new CommunicationManagerException(e);
		} catch (Exception e) {
			throw new CommunicationManagerException(e);
		}
	}

	/**
	 * Send Message with Freemarker Template
	 */
	@Override
	public void sendMailWithTemplate(InternetAddress addressTo,
			String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate)
			throws CommunicationManagerException {
		sendMailWithTemplate(this.from, addressTo, this.personal, nameTo,
				subject, body, templateToUse, parametersToTemplate);
	}

	/**
	 * Send Message with Freemarker Template and Report
	 */
	@Override
	public void sendMailWithTemplate(InternetAddress addressTo,
			String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate,
			ByteArrayOutputStream report) throws CommunicationManagerException {
		sendMailWithTemplate(this.from, addressTo, this.personal, nameTo,
				subject, body, templateToUse, parametersToTemplate, report);
	}
	
	@SuppressWarnings("deprecation")
	public void sendMailWithTemplate(String addressFrom, InternetAddress addressTo, String nameFrom,
			String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate)
			throws CommunicationManagerException {

		try {
			MimeMessage message = mailSender.createMimeMessage();
			MimeMessageHelper helper = new MimeMessageHelper(message, "UTF-8");

			// The template name is resolved by the injected Configuration. A missing or unreadable
			// template surfaces as IOException and is wrapped below.
			Template template = freemarkerMailConfiguration.getTemplate(templateToUse);
			Map<String, String> model = new HashMap<String, String>();
			// "to" is set even when nameTo is null or empty, unlike the report variant, which
			// skips it then.
			model.put("to", nameTo);
			model.put("body", body);

			if (parametersToTemplate != null) {
				for (Map.Entry<String, String> entry : parametersToTemplate
						.entrySet()) {
					// Caller parameters are copied after the defaults, so they overwrite them. For
					// example, a parameter "body" with value "x" renders "x" in place of the body
					// argument.
					model.put(entry.getKey(), entry.getValue());
				}

			}

			String text = FreeMarkerTemplateUtils.processTemplateIntoString(
					template, model);

			// The two-argument InternetAddress constructor can throw UnsupportedEncodingException,
			// an IOException, which the first catch wraps.
			InternetAddress from = new InternetAddress(addressFrom, nameFrom);
			helper.setFrom(from);
			helper.setTo(addressTo);
			helper.setSubject(subject);
			// true marks the rendered template as HTML.
			helper.setText(text, true);

			mailSender.send(message);

		} catch (IOException e) {
			throw new CommunicationManagerException(e);
		} catch (TemplateException e) {
			throw new CommunicationManagerException(e);
		} catch (MessagingException e) {
			throw new CommunicationManagerException(e);
		}

	}
	
	@SuppressWarnings("deprecation")
	public void sendMailWithTemplate(String addressFrom, InternetAddress addressTo, String nameFrom,
			String nameTo, String subject, String body, String templateToUse,
			Map<String, String> parametersToTemplate, ByteArrayOutputStream report)
			throws CommunicationManagerException {

		try {
			MimeMessage message = mailSender.createMimeMessage();
			// Multipart mode (true) is required here because addAttachment fails on a
			// non-multipart helper.
			MimeMessageHelper helper = new MimeMessageHelper(message, true,
					"UTF-8");
			Template template = freemarkerMailConfiguration.getTemplate(templateToUse);
			Map<String, String> model = new HashMap<String, String>();

			// If the recipient name is defined, put it in the template
			if(!Strings.isNullOrEmpty(nameTo)){
				model.put("to", nameTo);
			}
			model.put("body", body);

			if (parametersToTemplate != null) {
				for (Map.Entry<String, String> entry : parametersToTemplate
						.entrySet()) {
					model.put(entry.getKey(), entry.getValue());
				}

			}

			String text = FreeMarkerTemplateUtils.processTemplateIntoString(
					template, model);

			InternetAddress from = new InternetAddress(addressFrom, nameFrom);
			helper.setFrom(from);
			helper.setTo(addressTo);
			helper.setSubject(subject);
			helper.setText(text, true);

			// Attach the pdf
			helper.addAttachment("report.pdf", new ByteArrayResource(report.toByteArray()),
					"application/pdf");
			mailSender.send(message);

		} catch (IOException e) {
			throw new CommunicationManagerException(e);
		} catch (TemplateException e) {
			throw new CommunicationManagerException(e);
		} catch (MessagingException e) {
			throw new CommunicationManagerException(e);
		}

	}
}

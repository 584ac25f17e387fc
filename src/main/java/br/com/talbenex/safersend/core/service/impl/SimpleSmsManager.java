/*
 * Sends SMS messages through a gateway client and, when the gateway reports success, records a
 * SaferMessage for the current user's account through MessageManager. It also wraps the gateway's
 * status lookup, unread-message listing and cancel calls. send maps the SmsMessage domain object
 * to the gateway's request type, converts the response code to an SmsMessageStatus, and turns any
 * exception into UNKNOWNERROR. The other gateway wrappers return null when the call throws. The
 * current user comes from the Spring Security context.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.integracaosms.service.ZenviaManager;
import br.com.talbenex.integracaosms.service.impl.SimpleZenviaManager;
import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SmsMessage;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.SmsManager;
import br.com.talbenex.safersend.core.type.ChannelType;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.SmsMessageStatus;
import br.com.zenvia.client.enums.CallbackOption;
import br.com.zenvia.client.request.SingleMessageSms;
import br.com.zenvia.client.response.CancelSmsResponse;
import br.com.zenvia.client.response.GetSmsStatusResponse;
import br.com.zenvia.client.response.ReceivedMessageResponse;
import br.com.zenvia.client.response.SendSmsResponse;

import java.util.Date;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Service
@Transactional
public class SimpleSmsManager implements SmsManager {

	static final Logger LOG = LoggerFactory.getLogger(SimpleSmsManager.class);
	
	private DAO<Object[]> dao;
	
	@Autowired 
	private MessageManager messageManager;	

	@PersistenceContext
	public void setEntityManager(final EntityManager entityManager) {
		dao = new DAO<Object[]>(entityManager, Object[].class);
	}

	/**
	 * A single static client shared by every instance, created at class load rather than injected
	 * by Spring.
	 */
	private static ZenviaManager zenviaManager = new SimpleZenviaManager();

	@Override
	public SmsMessageStatus send(SmsMessage smsMessage) {

		// Returned unchanged when smsMessage is null, because no gateway call is made in that
		// case.
		SmsMessageStatus msgStatus = SmsMessageStatus.EMPTYMESSAGECONTENT;

		try {
			if (smsMessage != null)
			{
				SingleMessageSms sms = mapSmsMessageDomainToZenviaSms(smsMessage);

				SendSmsResponse response = zenviaManager
						.sendSms(sms);

				// The gateway's status code is mapped to the enum with fromKey; only the Ok value
				// goes on to record the message.
				msgStatus = SmsMessageStatus.fromKey(response.getStatusCode());
				if (msgStatus.equals(SmsMessageStatus.Ok)) {

					// USER
					Member user = getUser();
					// SAFERMESSAGE
					SaferMessage saferMessage = new SaferMessage();
					// getUser returns null when the principal is not a Member; this line then
					// throws, the catch below turns that into UNKNOWNERROR, and by then the SMS
					// has already been handed to the gateway.
					saferMessage.setAccount(user.getAccount());
					// Prefixes the SMS id, so id 42 becomes "SMS42"; getId() must not be null.
					saferMessage.setId("SMS"+smsMessage.getId().toString());
					saferMessage.setChannelType(ChannelType.SMS);
					saferMessage.setSender(smsMessage.getSenderName());
					saferMessage.setRecipient(smsMessage.getMobileNumber());
					// The SMS text is stored as the subject of the SaferMessage record.
					saferMessage.setSubject(smsMessage.getMessage());
					saferMessage.setMailing(new Date());
					saferMessage.setStatus(MessageStatus.REQUEST);
					messageManager.add(saferMessage);
				}
			}
		} catch (Exception e) {
			// Every exception, from mapping, the gateway or persistence, is logged with its stack
			// trace and reported as UNKNOWNERROR instead of being thrown.
			LOG.error(e.getMessage(), e);
			msgStatus = SmsMessageStatus.UNKNOWNERROR;
		}

		return msgStatus;
	}

	@Override
	public GetSmsStatusResponse get(String id) {

		GetSmsStatusResponse getSmsStatusResponse = null;

		try {
			// Returns null when the gateway call throws; only the exception message is logged.
			getSmsStatusResponse = zenviaManager.getSmsStatus(id);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		return getSmsStatusResponse;
	}

	@Override
	public ReceivedMessageResponse get() {

		ReceivedMessageResponse receivedMessageResponse = null;

		try {
			receivedMessageResponse = zenviaManager.listUnreadMessages();
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		return receivedMessageResponse;
	}

	@Override
	public CancelSmsResponse cancelSms(String id) {
		CancelSmsResponse response = null;

		try {
			// Returns null if cancelling fails, so callers must check for null.
			response = zenviaManager.cancelSms(id);
		} catch (Exception e) {
			LOG.error(e.getMessage());
		}

		return response;
	}

	private SingleMessageSms mapSmsMessageDomainToZenviaSms(
			SmsMessage smsMessage) {

		SingleMessageSms sms = new SingleMessageSms();

		// Each field is copied only when it is present and non-empty, which leaves the gateway
		// request's own default for any missing field.
		if (smsMessage.getMessage() != null
				&& !StringUtils.isEmpty(smsMessage.getMessage())) {
			sms.setMsg(smsMessage.getMessage());
		}

		if (smsMessage.getSenderName() != null
				&& !StringUtils.isEmpty(smsMessage.getSenderName())) {
			sms.setFrom(smsMessage.getSenderName());
		}

		if (smsMessage.getMobileNumber() != null
				&& !StringUtils.isEmpty(smsMessage.getMobileNumber())) {
			sms.setTo(smsMessage.getMobileNumber());
		}

		//Messages status notifications callback option
		if (smsMessage.getCallbackOption() != null
				&& !StringUtils.isEmpty(smsMessage.getCallbackOption())) {

			CallbackOption callBack = null;
			
			// Unboxes the option: 1 maps to ALL, 2 to FINAL and 3 to NONE, and any other number
			// falls to ALL, so 7 gives ALL.
			switch (smsMessage.getCallbackOption()) {
				case 1: 
					callBack = CallbackOption.ALL;
				break;
				case 2: 
					callBack = CallbackOption.FINAL;
				break;
				case 3: 
					callBack = CallbackOption.NONE;
				break;
				default: 
					callBack = CallbackOption.ALL;
				break;			
			}
			
			sms.setCallbackOption(callBack);
		}

		if (smsMessage.getSchedule() != null) {
			// Passes along the result of the schedule's getTime() only when a schedule is set;
			// otherwise no schedule is put on the request.
			sms.setSchedule(smsMessage.getSchedule().getTime());
		}

		return sms;
	}
	
	Member getUser()
	{
		// Assumes an Authentication is present in the context. It returns the principal only when
		// it is a Member and null for any other principal type.
		Authentication auth = SecurityContextHolder.getContext().getAuthentication();
		Object principal = auth.getPrincipal();
		if (principal instanceof Member)
			return (Member)auth.getPrincipal();
		return null;
	}	
}

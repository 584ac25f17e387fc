/*
 * Contract for an SMS gateway client. send returns the resulting status, get by id returns one
 * message's status, get without arguments returns the received messages, and cancelSms cancels a
 * message by id.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SmsMessage;
import br.com.talbenex.safersend.core.type.SmsMessageStatus;
import br.com.zenvia.client.response.CancelSmsResponse;
import br.com.zenvia.client.response.GetSmsStatusResponse;
import br.com.zenvia.client.response.ReceivedMessageResponse;

/**
 * 
 *         Defines contract for SmsManager
 */
public interface SmsManager {

	/**
	 * Declares plain Exception, so send failures reach the caller without a specific type.
	 */
	public SmsMessageStatus send(SmsMessage smsMessage) throws Exception;

	public GetSmsStatusResponse get(String id);

	public ReceivedMessageResponse get();

	public CancelSmsResponse cancelSms(String id);
}

/*
 * Contract listing the messages between a start date and an end date, filtered either by message
 * status or by recipient.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.type.MessageStatus;

import java.util.Date;
import java.util.List;

public interface ReportManager {

	public List<SaferMessage> getMessagesByStatus(Date start, Date end, MessageStatus status);
	
	public List<SaferMessage> getMessagesByRecipient(Date start, Date end, String recipient);
}

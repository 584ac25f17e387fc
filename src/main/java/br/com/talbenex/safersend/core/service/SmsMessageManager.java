/*
 * Contract for persisting and reading SMS messages, using an EntityManager that a caller supplies
 * through setEntityManager.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SmsMessage;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * 
 *         Defines contract for SmsMessageManager
 */
public interface SmsMessageManager {

	void setEntityManager(EntityManager entityManager);

	SmsMessage add(SmsMessage smsMessage);

	void update(SmsMessage smsMessage);

	/**
	 * Takes an int id, while the other managers here use long ids.
	 */
	SmsMessage get(int id);

	List<SmsMessage> list();
}

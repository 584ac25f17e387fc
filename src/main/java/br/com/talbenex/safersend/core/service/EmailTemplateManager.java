/*
 * Contract for mail templates: fetch one by id or by account, create one with post, replace one
 * with put, and delete one.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.MailTemplate;

import java.util.List;

public interface EmailTemplateManager {

	MailTemplate get(Long id);
	
	List<MailTemplate> getByAccountId(Long accountId);
	
	MailTemplate post(MailTemplate mailTemplate);
	
	MailTemplate put(MailTemplate mailTemplate);

	void delete(MailTemplate mailTemplate);	
}

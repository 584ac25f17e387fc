package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.MailTemplate;

import java.util.List;

public interface EmailTemplateManager {

	MailTemplate get(Long id);
	
	/**
	 * The id here is the account id, not a template id.
	 */
	List<MailTemplate> getByAccountId(Long id);
	
	MailTemplate post(MailTemplate mailTemplate);
	
	MailTemplate put(MailTemplate mailTemplate);

	void delete(MailTemplate mailTemplate);	
}

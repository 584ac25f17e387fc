/*
 * Contract for account webhooks: add one, delete one, fetch one by id, and list those of one
 * account.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.AccountWebhook;

import java.util.List;

public interface WebhookManager {

	AccountWebhook add(AccountWebhook accountWebhook);

	void delete(AccountWebhook accountWebhook);

	AccountWebhook get(long id);
	
	List<AccountWebhook> getByAccount(long accountId);
}

/*
 * Contract for per-account configuration entries looked up by key. It reads and deletes entries,
 * saves general settings, reads email templates and the purge setting, and resets an account's
 * configuration.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Config;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ConfigManager {

	public Config get(Long accountId, String key);

	public void delete(Config config);

	/**
	 * Stores the account's general settings: renewal link, logo, colour theme and purge days.
	 */
	public void addGeneralConfig(Long accountId, String linkRenovation, MultipartFile logo, String colorTheme, Account account, int purge) throws IOException;

	public Config getTemplateEmail(Long accountId, String key);

	/**
	 * Unlike get, this lookup takes no account id; PurgeReport calls it and treats a null result
	 * as 180 days.
	 */
	public Config getPurge(String key);
	
	public List<Config> getGeneralConfigByAccountId(Long accountId);

	public void resetAccountConfig(Long accountId);
}

package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Config;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ConfigManager {

	public Config get(Long accountId, String key);

	public void delete(Config template);

	/**
	 * Stores a per-account setting; file, mailNotification and contentLength supply its value.
	 */
	public void addGeneralConfig(Long accountId, String key, MultipartFile file, String mailNotification, Account account, int contentLength) throws IOException;

	public Config getTemplateEmail(Long accountId, String key);

	/**
	 * Returns the global purge setting for key, or null when none is stored.
	 */
	public Config getPurge(String key);
	
	public List<Config> getGeneralConfigByAccountId(Long accountId);

	/**
	 * Clears the account's custom settings.
	 */
	public void resetAccountConfig(Long accountId);
}

/*
 * Reads and writes per-account Config rows, which are key/value pairs, through a DAO built on the
 * injected EntityManager. The add, update and delete methods pass single rows straight to the DAO.
 * addGeneralConfig upserts four general settings for an account: the link-renovation link, the
 * logo path, the colour theme and the purge value. Each upsert looks the row up by account id and
 * key with getTemplateEmail, then either adds a new Config or rewrites the value of the row it
 * found. resetAccountConfig deletes the same four keys that getGeneralConfigByAccountId loads.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Config;
import br.com.talbenex.safersend.core.service.ConfigManager;
import br.com.talbenex.safersend.core.type.ConfigKeyType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * The Class SimpleConfigManager.
 */
@Service
@Transactional
public class SimpleConfigManager implements ConfigManager {
	
	/**
	 * Created in setEntityManager, so it is null until the container injects the persistence
	 * context, and every method here depends on it.
	 */
	private DAO<Config> dao;
	
	/**
	 * Prefix of every logo file path, joined directly to "logos/...", so it needs its own trailing
	 * separator, e.g. "/data/" gives "/data/logos/acc7logo.png".
	 */
	@Value("${uri.safersend.path.logo}")
	private String externalLogoPath;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<Config>(entityManager, Config.class);
	}
	
	@Transactional
	public void add(Config config) {
		dao.add(config);
	}
	
	@Transactional
	public Config update(Config config) {
		return dao.update(config);
	}
	
	@Transactional
	public Config updateByCopy(Config configToUpdate) {
		// Loads the stored row by its key, then copies every property of the argument onto it,
		// null values included, so the argument must carry all fields and not only the changed
		// ones.
		Config config = dao.get(configToUpdate.getConfigKey());
		BeanUtils.copyProperties(configToUpdate, config);
		return dao.update(config);
	}

	@Override
	@Transactional
	public void delete(Config config) {
		dao.delete(config);
	}
	
	@Transactional(readOnly = true)
	public Config get(String configKey) {
		// Matches the key on any account; unlike the two-argument overload, an absent or
		// duplicated key is not caught here and fails inside getSingleResult.
		return dao.createQuery("select a from " + Config.class.getSimpleName()
				+ " a where a.configKey = :configKey").setParameter("configKey", configKey).getSingleResult();
	}
	
	@Override
	public Config get(Long accountId, String configKey) {
		try {
			// Scoped to one account; returns null when that account has no row for the key.
			return dao.createQuery("select c from " + Config.class.getSimpleName()
					+ " c where c.configKey = :configKey and c.account.id = :accountId")
					.setParameter("accountId", accountId)
					.setParameter("configKey", configKey).getSingleResult();
		} catch (NoResultException nre) {
			return null;
		}
	}
	
	@Override
	public Config getTemplateEmail(Long accountId, String emailType) {
		try {
			// Runs the same account-and-key query as get(Long, String); the upsert helpers below
			// use it for every key, not only for mail templates.
			return dao.createQuery("select c from " + Config.class.getSimpleName()
					+ " c where c.configKey = :configKey and c.account.id = :accountId")
					.setParameter("accountId", accountId)
					.setParameter("configKey", emailType).getSingleResult();
		} catch (NoResultException nre) {
			return null;
		}
	}
	
	@Override
	public Config getPurge(String configKey) {
		try {
			// Matches the key across all accounts; the latest saved one (highest id) is returned.
			return dao.createQuery("select c from " + Config.class.getSimpleName()
					+ " c where c.configKey = :configKey order by c.id desc")
					.setParameter("configKey", configKey).setMaxResults(1).getSingleResult();
		} catch (NoResultException nre) {
			return null;
		}
	}
	
	@Override
	@Transactional
	public void addGeneralConfig(Long formAccountId, String linkRenovation,
			MultipartFile logo, String colorTheme, Account account, int purge)
			throws IOException {
		// Runs in one transaction: a failing logo write rolls back the link, colour and purge rows too,
		// though a file already written stays on disk.
		addOrUpdateLinkRenovation(formAccountId, linkRenovation, account);
		addOrUpdateCustomLogo(formAccountId, logo, account);
		addOrUpdateColorTheme(formAccountId, colorTheme, account);
		addOrUpdatePurge(formAccountId, purge, account);
	}

	private void addOrUpdatePurge(Long formAccountId, int purge, Account account) {
		// The int is stored as text, e.g. purge 30 is saved as "30"; this helper always writes and
		// has no skip case.
		Config purgeConfig = new Config(ConfigKeyType.PURGE.getValue(), Integer.toString(purge));
		purgeConfig.setAccount(account);
		// Lookup is by formAccountId while a new row is bound to account, as in the other helpers,
		// so a later call finds this row only when account has that id.
		Config purgeAux = getTemplateEmail(formAccountId, ConfigKeyType.PURGE.getValue());
		if(purgeAux == null) {
			dao.add(purgeConfig);
		} else {
			purgeAux.setValue(purgeConfig.getValue());
			dao.update(purgeAux);
		}
	}
	
	private void addOrUpdateColorTheme(Long formAccountId,
			String colorTheme, Account account) {
		// Unlike the link, the colour is written even when it is null or empty.
		Config colorConfig = new Config(ConfigKeyType.COLOR_THEME.getValue(), colorTheme);
		colorConfig.setAccount(account);
		Config colorAux = getTemplateEmail(formAccountId, ConfigKeyType.COLOR_THEME.getValue());
		if(colorAux == null) {
			dao.add(colorConfig);
		} else {
			colorAux.setValue(colorConfig.getValue());
			dao.update(colorAux);
		}
	}

	private void addOrUpdateCustomLogo(Long formAccountId, MultipartFile logo,
			Account account) throws IOException, FileNotFoundException {
		// With no upload, the stored logo row and file are left as they are.
		if(logo != null && !logo.isEmpty()) {
			// One fixed name per account, e.g. account 7 gives ...logos/acc7logo.png, so each
			// upload replaces the previous file whatever the uploaded format.
			String filePathName = externalLogoPath + "logos/acc" + formAccountId + "logo.png";
			Config fileAux = getTemplateEmail(formAccountId, ConfigKeyType.LOGO_KEY.getValue());
			if(fileAux == null) {
				Config fileConfig = new Config(ConfigKeyType.LOGO_KEY.getValue(), filePathName);
				fileConfig.setAccount(account);
				dao.add(fileConfig);
			} else {
				fileAux.setValue(filePathName);
				dao.update(fileAux);
			}
			// The row is saved before the bytes are written; createNewFile just returns false for
			// an existing file, and FileOutputStream then truncates it so the old contents are
			// replaced.
			File upLoadedfile = new File(filePathName);
			// createNewFile does not create the logos directory, so it is made first.
			upLoadedfile.getParentFile().mkdirs();
			upLoadedfile.createNewFile();
			FileOutputStream fos = new FileOutputStream(upLoadedfile);
			fos.write(logo.getBytes());
			fos.close();
		}
	}
	
	private void addOrUpdateLinkRenovation(Long formAccountId, String linkRenovation, Account account) {
		// A null or empty link leaves any stored link unchanged.
		if(linkRenovation != null && !linkRenovation.equals("")) {
			Config linkConfig = new Config(ConfigKeyType.LINK_RENOVATION_KEY.getValue(), linkRenovation);
			linkConfig.setAccount(account);
			Config linkAux = getTemplateEmail(formAccountId, ConfigKeyType.LINK_RENOVATION_KEY.getValue());
			if(linkAux == null) {
				dao.add(linkConfig);
			} else {
				linkAux.setValue(linkConfig.getValue());
				dao.update(linkAux);
			}
		}
	}

	@Override
	public List<Config> getGeneralConfigByAccountId(Long accountId) {
		// Selects only the four general keys for the account; the query sets no result order.
		return dao.createQuery("select c from " + Config.class.getSimpleName()
				+ " c where c.configKey in(:keys1,:keys2,:keys3,:keys4) and c.account.id = :accountId")
				.setParameter("accountId", accountId)
				.setParameter("keys1", ConfigKeyType.LINK_RENOVATION_KEY.getValue())
				.setParameter("keys2", ConfigKeyType.LOGO_KEY.getValue())
				.setParameter("keys3", ConfigKeyType.COLOR_THEME.getValue())
				.setParameter("keys4", ConfigKeyType.PURGE.getValue())
				.getResultList();
	}

	@Override
	@Transactional
	public void resetAccountConfig(Long accountId) {
		// Deletes only these four rows for the account; the logo file on disk stays.
		List<Config> configs = getGeneralConfigByAccountId(accountId);
		for(Config config : configs) {
			if(config != null) {
				dao.delete(config);
			}
		}
	}

}

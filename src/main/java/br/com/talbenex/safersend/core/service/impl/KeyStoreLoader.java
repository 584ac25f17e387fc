package br.com.talbenex.safersend.core.service.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

/**
 * Carrega uma única vez o keystore de assinatura S/MIME do serviço. As chaves keystore.file,
 * keystore.type (padrão PKCS12) e keystore.password vêm de safersend.properties no classpath;
 * uma propriedade de sistema de mesmo nome prevalece.
 */
public final class KeyStoreLoader {

	private static KeyStoreLoader instance;

	private final KeyStore keystore;

	private final String password;

	private KeyStoreLoader() throws IOException, GeneralSecurityException {
		Properties settings = new Properties();
		// The properties file must exist: a null stream makes load throw before any system
		// property is read.
		try (InputStream in = KeyStoreLoader.class.getResourceAsStream("/safersend.properties")) {
			settings.load(in);
		}
		// Each setting is taken from the system property first, then the file; only the type has a
		// default.
		password = System.getProperty("keystore.password", settings.getProperty("keystore.password"));
		keystore = KeyStore.getInstance(System.getProperty("keystore.type", settings.getProperty("keystore.type", "PKCS12")));
		try (InputStream in = new FileInputStream(System.getProperty("keystore.file", settings.getProperty("keystore.file")))) {
			keystore.load(in, password.toCharArray());
		}
	}

	/**
	 * Synchronized so that concurrent first calls build a single instance. A failed load leaves
	 * instance null, so the next call tries again.
	 */
	public static synchronized KeyStoreLoader getInstance() {
		if (instance == null) {
			try {
				instance = new KeyStoreLoader();
			} catch (IOException | GeneralSecurityException e) {
				throw new IllegalStateException("Não foi possível carregar o keystore: " + e.getMessage(), e);
			}
		}
		return instance;
	}

	public KeyStore getKeystore() {
		return keystore;
	}

	/**
	 * Senha do keystore, usada também para as chaves privadas.
	 */
	public String getPassword() {
		return password;
	}
}

package br.com.talbenex.safersend.sdk.util;

import br.com.esec.sdk.manager.CertificateManager;
import br.com.esec.sdk.manager.DirectoryCertificateManager;

/**
 * Classe que armazena o manager de certificados
 */
public class CertificateManagerSingleton {
	private static CertificateManagerSingleton instance;
	
	// Armazena o CertificateManager usado em todo o ambiente
	private CertificateManager certManager; 
	
	private CertificateManagerSingleton() {
	}
	
	/**
	 * Lazy creation with no synchronization, so the instance is shared process-wide.
	 */
	public static CertificateManagerSingleton getInstance() {
		if (instance == null) {
			instance = new CertificateManagerSingleton();
		}
		return instance;
	}
	
   	/**
	 * Inicializa o CertificateManager a ser utilizado em todo o ambiente
	 * @throws Exception 
	 */
	public void initialize(String caDir,String password) throws Exception {
		// Only the first successful load is kept; later directories and passwords are ignored.
		if (this.certManager != null) {
			return;
		}
		CertificateManager certManager = new DirectoryCertificateManager(caDir);
		certManager.load(password.toCharArray());

		// Assigned only after load succeeds, so a failed load leaves the field null and a later
		// call can retry.
		this.certManager = certManager;
	}
	
	public CertificateManager getCertificateManager() {
		return certManager;
	}
	
}

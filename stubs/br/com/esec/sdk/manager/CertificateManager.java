// Stand-in for the e-Sec SDK store of trusted CA certificates.
package br.com.esec.sdk.manager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public abstract class CertificateManager {

	protected List<X509Certificate> certificates = new ArrayList<X509Certificate>();

	/**
	 * Carrega as ACs confiaveis; a senha abre o repositorio quando ele e protegido.
	 */
	public abstract void load(char[] password) throws IOException, GeneralSecurityException;

	public List<X509Certificate> getCertificates() {
		return certificates;
	}
}

// Stand-in for the e-Sec SDK trusted-CA store kept in a folder of certificate files.
package br.com.esec.sdk.manager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class DirectoryCertificateManager extends CertificateManager {

	private final File directory;

	public DirectoryCertificateManager(String directory) {
		this.directory = new File(directory);
	}

	/**
	 * Le os certificados dos arquivos .cer, .crt e .pem (DER ou PEM) da pasta; arquivos abertos nao tem senha.
	 */
	@Override
	public void load(char[] password) throws IOException, GeneralSecurityException {
		File[] files = directory.listFiles();
		if (files == null) {
			throw new FileNotFoundException("Diretorio de ACs nao encontrado: " + directory);
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<X509Certificate> loaded = new ArrayList<X509Certificate>();
		for (File file : files) {
			if (file.getName().toLowerCase().matches(".*\\.(cer|crt|pem)")) {
				for (Certificate cert : factory.generateCertificates(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
					loaded.add((X509Certificate) cert);
				}
			}
		}
		certificates = loaded;
	}
}

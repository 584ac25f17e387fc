// Stand-in for the e-Sec SDK CRL repository kept in a folder: reads the .crl files (DER or PEM) in it.
package br.com.esec.sdk.crl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.List;

public class FileCRLRepository {

	private final File directory;

	public FileCRLRepository(String directory) {
		this.directory = new File(directory);
	}

	/** LCRs dos arquivos .crl da pasta. */
	public List<X509CRL> load() throws IOException, GeneralSecurityException {
		File[] files = directory.listFiles();
		if (files == null) {
			throw new FileNotFoundException("Diretorio de LCRs nao encontrado: " + directory);
		}
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<X509CRL> crls = new ArrayList<X509CRL>();
		for (File file : files) {
			if (file.getName().toLowerCase().endsWith(".crl")) {
				for (CRL crl : factory.generateCRLs(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
					crls.add((X509CRL) crl);
				}
			}
		}
		return crls;
	}
}

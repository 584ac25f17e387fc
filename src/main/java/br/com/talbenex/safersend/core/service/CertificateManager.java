package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.exception.InvalidCertificateException;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.util.libs.DownloadLibsException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;

public interface CertificateManager {

	/**
	 * Validates the certificate; isNew tells whether it is being added or replaced. Rejects it
	 * with InvalidCertificateException.
	 */
	String handleCertificate(X509CertificateImpl certificateFile, Boolean isNew) throws InvalidCertificateException;

	/**
	 * Re-protects the certificate's key store with newPwd; oldPwd must open the current one.
	 */
	void changePasswordCertificate(String oldPwd, SmimeCertificate certificate, String newPwd)
			throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
			IOException, UnrecoverableEntryException, X509Exception, DownloadLibsException;

	/**
	 * Opens the stored key store and returns its X.509 certificate.
	 */
	X509Certificate loadCertificate(SmimeCertificate certificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			KeyStoreException, UnrecoverableEntryException;

	/**
	 * Builds an S/MIME signing generator from the certificate and its private key.
	 */
	SMIMESignedGenerator getSignedGenerator(SmimeCertificate certificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException,
			NoSuchProviderException, UnrecoverableEntryException, OperatorCreationException,
			InvalidAlgorithmParameterException, CertStoreException, SMIMEException;
}

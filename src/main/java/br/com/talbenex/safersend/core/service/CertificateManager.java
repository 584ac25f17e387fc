/*
 * Contract for S/MIME certificate handling. It extracts the CPF from an X.509 certificate,
 * optionally validating the certificate first. It changes the password that protects a stored
 * certificate's key store. It loads a stored certificate as a standard JDK certificate and builds
 * a Bouncy Castle signed-mail generator from it.
 */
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
	 * Returns the CPF that the certificate carries; when validate is set, an invalid certificate
	 * is first rejected with InvalidCertificateException.
	 */
	String handleCertificate(X509CertificateImpl cert, Boolean validate) throws InvalidCertificateException;

	/**
	 * Re-protects the certificate's key store with newPassword; its subject must contain emailValidate.
	 */
	void changePasswordCertificate(String emailValidate, SmimeCertificate certificate, String newPassword)
			throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException,
			IOException, UnrecoverableEntryException, X509Exception, DownloadLibsException;

	/**
	 * Returns the JDK X509Certificate type rather than the library's X509CertificateImpl; callers
	 * must handle key store and key recovery failures as well as I/O and certificate errors.
	 */
	X509Certificate loadCertificate(SmimeCertificate certificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			KeyStoreException, UnrecoverableEntryException;

	/**
	 * Beyond the failures of loadCertificate, this method also declares failures in building a
	 * certificate store, a signing operator and S/MIME content, so any one of these can stop the
	 * creation of the generator.
	 */
	SMIMESignedGenerator getSignedGenerator(SmimeCertificate certificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException,
			NoSuchProviderException, UnrecoverableEntryException, OperatorCreationException,
			InvalidAlgorithmParameterException, CertStoreException, SMIMEException;
}

/*
 * Validates X.509 certificates and works with PKCS#12 keystores stored as bytes plus a passphrase
 * in a SmimeCertificate. handleCertificate can first set up the shared crlManager and
 * certificateManager fields and check the certificate chain with isCertificateValid, then reads a
 * CPF from the ICPBrasilInformations data. The keystore methods share one path: loadBCKeyStore
 * parses the stored bytes with the stored passphrase, and getPrivateKeyEntry picks the first key
 * entry. loadCertificate, getSignedGenerator and changePasswordCertificate all build on that
 * entry, so the stored passphrase must open both the keystore and its key entry.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.exception.CertificateExpiredException;
import br.com.talbenex.safersend.core.exception.InvalidCertificateException;
import br.com.talbenex.safersend.core.exception.NotFindOidException;
import br.com.talbenex.safersend.core.exception.NotFindUserException;
import br.com.talbenex.safersend.core.service.CertificateManager;
import br.com.talbenex.safersend.sdk.util.CRLManagerSingleton;
import br.com.talbenex.safersend.sdk.util.CertificateManagerSingleton;
import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.pkix.x509.X509Exception;
import br.com.esec.sdk.certificate.CertificateStatusChain;
import br.com.esec.sdk.certificate.CertificateVerifier;
import br.com.esec.sdk.certificate.ICPBrasilInformations;
import br.com.esec.sdk.certificate.KeyUsageVerifier;
import br.com.esec.sdk.certificate.LegalPersonInformation;
import br.com.esec.sdk.certificate.PersonInformations;
import br.com.esec.sdk.certificate.PolicyVerifier;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.util.libs.DownloadLibsException;

import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.smime.SMIMECapabilitiesAttribute;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.smime.SMIMECapabilityVector;
import org.bouncycastle.asn1.smime.SMIMEEncryptionKeyPreferenceAttribute;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEException;
import org.bouncycastle.mail.smime.SMIMESignedGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Store;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
/**
 * This class contains methods related to the Certificate Object.
 */
public class SimpleCertificateManager implements CertificateManager {
	
	static final Logger logger = LoggerFactory.getLogger(SimpleCertificateManager.class);
	
	/**
	 * Passed to CRLManagerSingleton on first initialization; caDirectory below plays the same role
	 * for CertificateManagerSingleton.
	 */
	@Value("${crl.directory}")
	private String crlDirectory;
	@Value("${ca.directory}")
	private String caDirectory;
	
	/**
	 * Each manager is built only while its field is still null, so later calls do no work. A
	 * failure is logged and swallowed, which leaves that field null, so the next call tries again.
	 */
	private void initializeCRlandCa() {
		try {
			if (crlManager == null) {
				CRLManagerSingleton.getInstance().initialize(crlDirectory);
				crlManager = CRLManagerSingleton.getInstance().getCRLManager();
			}
		} catch (Exception e) {
			logger.error("Erro ao inicializar o CRL Manager", e);
		}
		try {
			if (certificateManager == null) {
				CertificateManagerSingleton.getInstance().initialize(caDirectory, "");
				certificateManager = CertificateManagerSingleton.getInstance().getCertificateManager();
			}
		} catch (Exception e) {
			logger.error("Erro ao inicializar o Certificate Manager", e);
		}
	}
	
	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public String handleCertificate(X509CertificateImpl cert, Boolean validate) throws InvalidCertificateException{
		String cpf = "";

		if (validate) {
			initializeCRlandCa();
			if (!isCertificateValid(cert)) {
				throw new InvalidCertificateException("Certificado inválido");
			}
		}

		ICPBrasilInformations icpBrInfo = ICPBrasilInformations.getICPBrasilInformations(cert);
		if (icpBrInfo != null) {
			if (icpBrInfo instanceof PersonInformations) {
				if (!Strings.isNullOrEmpty(((PersonInformations) icpBrInfo).getCPF())) {
					cpf = ((PersonInformations) icpBrInfo).getCPF();
				}
			} else if (icpBrInfo instanceof LegalPersonInformation) {
				if (!Strings.isNullOrEmpty(((LegalPersonInformation) icpBrInfo).getCPFResponsavel())) {
					cpf = ((LegalPersonInformation) icpBrInfo).getCPFResponsavel();
				}
			}
		}
		
		return cpf;
	}
	
	/**
	 * Set only by initializeCRlandCa. isCertificateValid reads these fields as they are and never
	 * initializes them itself.
	 */
	private CRLManager crlManager;
	private br.com.esec.sdk.manager.CertificateManager certificateManager;
	
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public Boolean isCertificateValid(X509CertificateImpl... certificates) {
		Date baseDate = new Date();

		// new certificate verifier
		CertificateVerifier certVerifier = new CertificateVerifier(true, certificateManager,crlManager);

		// set restrictions on the certificate
		certVerifier
				.addVerifier(new PolicyVerifier(new String[] { "2.16.76.1.2.3.*", "2.16.76.1.2.2.*", "2.16.76.1.2.1.*" }));
		// key usage bits 0 and 1 (digital signature and non repudiation)
		certVerifier.addVerifier(new KeyUsageVerifier(new int[] { 0, 1 }));

		CertificateStatusChain certStatusChain = null;

		try {
			certStatusChain = certVerifier.verify(certificates, baseDate);
		} catch (Exception e) {
			return false;
		}

		// status 1 means the chain verification failed
		if (certStatusChain.getCertChainStatus() == 1) {
			return false;
		}
		return true;
	}

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

	@Override
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void changePasswordCertificate(String emailValidate, SmimeCertificate smimeCertificate,
			String newPassword) throws NoSuchProviderException, KeyStoreException, CertificateException,
			NoSuchAlgorithmException, IOException, UnrecoverableEntryException, X509Exception, DownloadLibsException {
		// The keystore is parsed once and kept, because the same instance is re-stored under the
		// new password at the end.
		KeyStore keyStore = loadBCKeyStore(smimeCertificate);
		KeyStore.PrivateKeyEntry pkEntry = getPrivateKeyEntry(keyStore, smimeCertificate);
		
		Certificate cert = pkEntry.getCertificate();

		X509CertificateImpl certimpl = new X509CertificateImpl(cert);
		int[] keyUsageOids = new int[1];
		keyUsageOids[0] = 0;

		boolean finded = false;
		// Each extended key usage entry is cast to String and compared exactly. The loop stops at
		// the first match, and an empty list leaves finded false.
		for(Object key : certimpl.getExtendedKeyUsage()){
			String parsedKey = (String) key;
			if(parsedKey.equals("1.3.6.1.4.1.6449.1.3.5.2")){
				finded = true;
				break;
			}
		}
		
		// The checks run in a fixed order: required OID, then validity window, then subject match.
		// Only the first failing check is reported, and the SmimeCertificate is changed only when
		// all of them pass.
		if(!finded){
			throw new NotFindOidException("OID does not match");
		} else if(certimpl.getNotBefore().after(new Date()) || certimpl.getNotAfter().before(new Date())){
			throw new CertificateExpiredException("Certificate out of validity");
		} else if(!certimpl.getSubject().getName().contains(emailValidate)){
			throw new NotFindUserException("User does not match certificate issuer");
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the keystore's entries under newPassword. The bytes and the passphrase are then
		// replaced together, so later loads in loadBCKeyStore use the new pair.
		keyStore.store(out, newPassword.toCharArray());
		smimeCertificate.setCertificate(out.toByteArray());
		smimeCertificate.setPassphrase(newPassword);
	}

	@Override
	public X509Certificate loadCertificate(SmimeCertificate smimeCertificate) throws CertificateException, NoSuchAlgorithmException, IOException,
			NoSuchProviderException, KeyStoreException, UnrecoverableEntryException {
		// Returns the certificate of the first key entry found, which is null-free only when the
		// keystore holds a key entry.
		KeyStore.PrivateKeyEntry pkEntry = getPrivateKeyEntry(smimeCertificate);
		return (X509Certificate) pkEntry.getCertificate();
	}

	@Override
	public SMIMESignedGenerator getSignedGenerator(SmimeCertificate smimeCertificate)
			throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException,
			CertStoreException, SMIMEException, CertificateException, UnrecoverableEntryException, KeyStoreException,
			IOException, OperatorCreationException {
		// Builds an S/MIME generator that signs with SHA256withRSA using the first key entry's
		// private key. Its signed attributes advertise the listed ciphers and name this same
		// certificate as the preferred encryption key.
		KeyStore.PrivateKeyEntry pkEntry = getPrivateKeyEntry(smimeCertificate);
		X509Certificate cert = (X509Certificate) pkEntry.getCertificate();

		// create the capabilities of the signed mail
		ASN1EncodableVector signedAttrs = new ASN1EncodableVector();
		SMIMECapabilityVector caps = new SMIMECapabilityVector();
		caps.addCapability(SMIMECapability.dES_EDE3_CBC);
		caps.addCapability(SMIMECapability.rC2_CBC, 128);
		caps.addCapability(SMIMECapability.dES_CBC);
		signedAttrs.add(new SMIMECapabilitiesAttribute(caps));
		// add an encryption key preference for encrypted responses -
		// normally this would be different from the signing certificate...
		IssuerAndSerialNumber issuerAndserial = new IssuerAndSerialNumber(
				new X500Name(cert.getIssuerDN().toString()), cert.getSerialNumber());
		signedAttrs.add(new SMIMEEncryptionKeyPreferenceAttribute(issuerAndserial));

		// create a list of certificate on the chain and create the
		// certificate to be stored in the mail send for validation
		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		// Only the signer's own certificate goes into the store, so mail signed by this generator
		// carries that single certificate.
		certList.add(cert);
		Store certs = new JcaCertStore(certList);
		// defines the classes the generate the signature and the format
		SMIMESignedGenerator gen = new SMIMESignedGenerator();
		JcaSimpleSignerInfoGeneratorBuilder jcaGeneratorBuilder = new JcaSimpleSignerInfoGeneratorBuilder();

		// create the BC provider to declare the hash alogirthm to be used
		BouncyCastleProvider bc = new BouncyCastleProvider();
		jcaGeneratorBuilder.setProvider(bc);
		jcaGeneratorBuilder.setSignedAttributeGenerator(new AttributeTable(signedAttrs));
		gen.addCertificates(certs);

		// The builder's provider and signed attributes must be set before build, because build
		// produces the signer info from the builder's current settings.
		gen.addSignerInfoGenerator(jcaGeneratorBuilder.build("SHA256withRSA", pkEntry.getPrivateKey(), cert));
		return gen;
	}

	/**
	 * Re-parses the keystore bytes on every call, so each caller gets a freshly loaded keystore.
	 */
	private KeyStore.PrivateKeyEntry getPrivateKeyEntry(SmimeCertificate smimeCertificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			KeyStoreException, UnrecoverableEntryException {
		return getPrivateKeyEntry(loadBCKeyStore(smimeCertificate), smimeCertificate);
	}

	/**
	 * Walks aliases in the keystore's enumeration order and returns the entry for the first alias
	 * where isKeyEntry is true, opened with the keystore passphrase. Returns null when no alias
	 * holds a key.
	 */
	private KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore, SmimeCertificate smimeCertificate)
			throws CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException,
			KeyStoreException, UnrecoverableEntryException {
		KeyStore.PrivateKeyEntry pkEntry = null;

		// find the certificate within the user storage
		Enumeration<String> aliasesEnum = keyStore.aliases();
		while (aliasesEnum.hasMoreElements()) {
			String alias = aliasesEnum.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				pkEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
						new KeyStore.PasswordProtection(smimeCertificate.getPassphrase().toCharArray()));
				break;
			}
		}

		return pkEntry;
	}

	private KeyStore loadBCKeyStore(SmimeCertificate smimeCertificate)
			throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		BouncyCastleProvider bc = new BouncyCastleProvider();
		// A new provider instance is added on each call; Security.addProvider leaves things
		// unchanged and returns -1 once a provider with that name is already installed.
		Security.addProvider(bc);

		// The provider object is passed directly, so the PKCS12 implementation comes from Bouncy
		// Castle whatever the global provider order is.
		KeyStore keyStore = KeyStore.getInstance("PKCS12", bc);
		keyStore.load(new ByteArrayInputStream(smimeCertificate.getCertificate()),
				smimeCertificate.getPassphrase().toCharArray());

		return keyStore;
	}

}

/*
 * Checks the certificate manager against material built once per class: a test CA whose
 * certificate and CRL are written to var/ca and var/crl, plus leaf certificates that CA issues in
 * each test. The handleCertificate tests send an issued certificate through the handle helper.
 * They either compare the returned CPF string or expect InvalidCertificateException for an
 * untrusted issuer, a revoked serial, a foreign policy or a missing non-repudiation bit. The
 * password, S/MIME OID, expiry and user checks go through SmimeCertificate records, which wrap a
 * PKCS#12 of the issued key under a known password.
 */
package br.com.talbenex.safersend.core.service.impl;

import static br.com.talbenex.safersend.core.util.TestCertificates.DAY;
import static br.com.talbenex.safersend.core.util.TestCertificates.SMIME_OID;
import static br.com.talbenex.safersend.core.util.TestCertificates.extendedKeyUsage;
import static br.com.talbenex.safersend.core.util.TestCertificates.keyUsage;
import static br.com.talbenex.safersend.core.util.TestCertificates.otherNames;
import static br.com.talbenex.safersend.core.util.TestCertificates.policy;
import static org.junit.Assert.assertEquals;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.exception.CertificateExpiredException;
import br.com.talbenex.safersend.core.exception.InvalidCertificateException;
import br.com.talbenex.safersend.core.exception.NotFindOidException;
import br.com.talbenex.safersend.core.exception.NotFindUserException;
import br.com.talbenex.safersend.core.service.CertificateManager;
import br.com.talbenex.safersend.core.util.TestCertificates;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Date;


import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.FileSystemUtils;

public class SimpleCertificateManagerTest extends AbstractContextTest {

	/**
	 * Policy OID placed in certificates meant to pass; the refusal test swaps in an arbitrary
	 * other OID.
	 */
	private static final String POLICY = "2.16.76.1.2.1.3";
	/**
	 * Both bits are set because the non-repudiation test shows that digitalSignature alone is
	 * refused.
	 */
	private static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	private static final String EMAIL = "fulano@example.com";

	@Autowired
	private CertificateManager manager;
	/**
	 * Shared by every test, so all accepted certificates chain to the one CA written to disk.
	 */
	private static TestCertificates ca;
	/**
	 * Issued once so its serial can go into the CRL before any test runs.
	 */
	private static TestCertificates revoked;

	@BeforeClass
	public static void makeMaterial() throws Exception {
		ca = TestCertificates.ca("CN=AC Teste, O=Teste, C=BR");
		revoked = ca.issue("CN=Revogado", policy(POLICY), keyUsage(SIGNING));
		// as pastas das configuracoes ca.directory e crl.directory
		File caDir = new File("var/ca");
		File crlDir = new File("var/crl");
		// Deleting first drops certificates and CRLs left by earlier runs, so the directories hold
		// only this run's CA and its CRL.
		FileSystemUtils.deleteRecursively(caDir);
		FileSystemUtils.deleteRecursively(crlDir);
		caDir.mkdirs();
		crlDir.mkdirs();
		Files.write(new File(caDir, "ac.cer").toPath(), ca.certificate.getEncoded());
		// The CRL lists only the revoked certificate's serial, so other certificates from this CA
		// stay unrevoked.
		Files.write(new File(crlDir, "ac.crl").toPath(), ca.crl(revoked.certificate));
	}

	private String handle(TestCertificates cert) throws Exception {
		// Wraps the JCA certificate in the X509CertificateImpl type the manager takes.
		return manager.handleCertificate(new X509CertificateImpl(cert.certificate), true);
	}

	// handleCertificate

	@Test
	public void handleCertificateReturnsCpfOfPerson() throws Exception {
		TestCertificates person = ca.issue("CN=Fulano de Tal:12345678901", policy(POLICY), keyUsage(SIGNING),
				otherNames("2.16.76.1.3.1", "0101198012345678901000000000000000000000000000000"));
		// The assertion expects the 11 characters that follow the first eight characters of the
		// 2.16.76.1.3.1 value.
		assertEquals("12345678901", handle(person));
	}

	@Test
	public void handleCertificateReturnsCpfOfResponsibleOfLegalPerson() throws Exception {
		TestCertificates company = ca.issue("CN=Empresa Teste Ltda:12345678000199", policy("2.16.76.1.2.3.3"), keyUsage(SIGNING),
				otherNames("2.16.76.1.3.4", "0202197098765432100000000000000000000000000000000",
						"2.16.76.1.3.2", "Fulano de Tal", "2.16.76.1.3.3", "12345678000199"));
		// Here the expected CPF is characters 9 to 19 of the 2.16.76.1.3.4 value, not the company
		// number in the subject or in 2.16.76.1.3.3.
		assertEquals("98765432100", handle(company));
	}

	@Test
	public void handleCertificateWithoutIcpBrasilDataReturnsEmpty() throws Exception {
		// No subjectAltName otherNames are present, yet the certificate is accepted and yields an
		// empty string rather than an exception.
		assertEquals("", handle(ca.issue("CN=Sem Dados ICP", policy(POLICY), keyUsage(SIGNING))));
	}

	// refusals

	@Test(expected = InvalidCertificateException.class)
	public void refusesCertificateOfUntrustedCa() throws Exception {
		// A new CA with the same name but its own key pair signs this certificate, so only the
		// signature tells it apart from the trusted CA.
		handle(TestCertificates.ca("CN=AC Teste, O=Teste, C=BR").issue("CN=Estranho", policy(POLICY), keyUsage(SIGNING)));
	}

	@Test(expected = InvalidCertificateException.class)
	public void refusesRevokedCertificate() throws Exception {
		// The revoked certificate is otherwise like the accepted ones, so the refusal rests on the
		// CRL entry.
		handle(revoked);
	}

	@Test(expected = InvalidCertificateException.class)
	public void refusesCertificateWithoutIcpBrasilPolicy() throws Exception {
		handle(ca.issue("CN=Outra Politica", policy("1.3.6.1.4.1.99999.1"), keyUsage(SIGNING)));
	}

	@Test(expected = InvalidCertificateException.class)
	public void refusesCertificateWithoutNonRepudiation() throws Exception {
		handle(ca.issue("CN=So Assinatura", policy(POLICY), keyUsage(KeyUsage.digitalSignature)));
	}

	// changePasswordCertificate

	private static SmimeCertificate smime(TestCertificates cert) throws Exception {
		SmimeCertificate record = new SmimeCertificate();
		// The same password protects the PKCS#12 and is recorded as the passphrase, so the manager
		// can open the store with what the record holds.
		record.setCertificate(cert.pkcs12("senha-antiga"));
		record.setPassphrase("senha-antiga");
		return record;
	}

	private static TestCertificates emailCertificate() throws Exception {
		// Carries the email in the subject and the S/MIME extended key usage but no policy; the
		// password tests pass without one.
		return ca.issue("CN=Fulano de Tal, EMAILADDRESS=" + EMAIL, keyUsage(SIGNING), extendedKeyUsage(SMIME_OID));
	}

	@Test
	public void changePasswordCertificateReprotectsKeyStore() throws Exception {
		TestCertificates cert = emailCertificate();
		SmimeCertificate record = smime(cert);
		manager.changePasswordCertificate(EMAIL, record, "senha-nova");

		// The manager updates the record in place, replacing both the passphrase and the
		// certificate bytes.
		assertEquals("senha-nova", record.getPassphrase());
		KeyStore keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		keyStore.load(new ByteArrayInputStream(record.getCertificate()), "senha-nova".toCharArray());
		// The alias smime is the one TestCertificates.pkcs12 stores the key under.
		assertEquals(cert.keys.getPrivate(), keyStore.getKey("smime", "senha-nova".toCharArray()));
		try {
			// KeyStore.load reports a wrong password as IOException, so reaching the next line
			// means the old password still opens the store.
			keyStore.load(new ByteArrayInputStream(record.getCertificate()), "senha-antiga".toCharArray());
			throw new AssertionError("old password still opens the key store");
		} catch (IOException expected) {
		}
	}

	@Test(expected = NotFindOidException.class)
	public void changePasswordCertificateRefusesCertificateWithoutSmimeOid() throws Exception {
		// The subject is only the email and there is no extended key usage, so the S/MIME OID
		// check is what refuses it.
		manager.changePasswordCertificate(EMAIL, smime(ca.issue("CN=" + EMAIL, keyUsage(SIGNING))), "senha-nova");
	}

	@Test(expected = CertificateExpiredException.class)
	public void changePasswordCertificateRefusesExpiredCertificate() throws Exception {
		// Valid from 30 days ago until yesterday, with the S/MIME OID and email present, so only
		// the dates are wrong.
		manager.changePasswordCertificate(EMAIL, smime(ca.issue("CN=Fulano, EMAILADDRESS=" + EMAIL,
				new Date(System.currentTimeMillis() - 30 * DAY), new Date(System.currentTimeMillis() - DAY), extendedKeyUsage(SMIME_OID))),
				"senha-nova");
	}

	@Test(expected = NotFindUserException.class)
	public void changePasswordCertificateRefusesOtherUser() throws Exception {
		// The certificate is for EMAIL, but the caller names another address.
		manager.changePasswordCertificate("beltrano@example.com", smime(emailCertificate()), "senha-nova");
	}

	// loadCertificate

	@Test
	public void loadCertificateReturnsCertificateOfKeyStore() throws Exception {
		TestCertificates cert = emailCertificate();
		// Compares the returned certificate with the one packed in the PKCS#12.
		assertEquals(cert.certificate, manager.loadCertificate(smime(cert)));
	}
}

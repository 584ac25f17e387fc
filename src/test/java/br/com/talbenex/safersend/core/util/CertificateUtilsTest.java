/*
 * Checks that CertificateUtils.changePasswordCertificate re-encrypts a PKCS#12 made by
 * TestCertificates from the old password to the new one, keeping the key and certificate under the
 * alias smime.
 */
package br.com.talbenex.safersend.core.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;

public class CertificateUtilsTest {

	@Test
	public void changePasswordCertificateReprotectsKeyStore() throws Exception {
		// No extensions are needed here, since only the key store contents are checked.
		TestCertificates cert = TestCertificates.ca("CN=AC Teste").issue("CN=Fulano");

		byte[] changed = new CertificateUtils().changePasswordCertificate(cert.pkcs12("antiga"), "antiga", "nova");

		KeyStore keyStore = KeyStore.getInstance("PKCS12", new BouncyCastleProvider());
		// load throws if the new password does not open the returned bytes.
		keyStore.load(new ByteArrayInputStream(changed), "nova".toCharArray());
		assertEquals(cert.keys.getPrivate(), keyStore.getKey("smime", "nova".toCharArray()));
		assertEquals(cert.certificate, keyStore.getCertificate("smime"));
	}
}

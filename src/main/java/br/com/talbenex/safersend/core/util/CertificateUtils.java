/*
 * Re-encrypts a PKCS#12 keystore held in memory. The bytes are opened with the old password
 * through the Bouncy Castle provider and written back out as a new byte array, protected by the
 * new password.
 */
package br.com.talbenex.safersend.core.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateUtils {
	
	public byte[] changePasswordCertificate(byte[] certificado , String senhaAntiga, String senhaNova) throws NoSuchProviderException, KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
		
		// The "BC" lookup below needs this registration; if a provider with that name is already
		// installed, addProvider leaves the list unchanged.
		Security.addProvider(new BouncyCastleProvider());
		
		KeyStore keyStore = null;
		ByteArrayOutputStream out = null;
		
		keyStore = KeyStore.getInstance("PKCS12","BC");
		// A wrong old password makes load throw an IOException, so no bytes are returned.
		keyStore.load(new  ByteArrayInputStream(certificado), senhaAntiga.toCharArray());
		
		out = new ByteArrayOutputStream();
		
		keyStore.store(out, senhaNova.toCharArray() );
		
		return out.toByteArray();
	}

}

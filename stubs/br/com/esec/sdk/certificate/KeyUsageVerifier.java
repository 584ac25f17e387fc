// Stand-in for the e-Sec SDK key-usage verifier: the certificate must have every given Key Usage bit set.
package br.com.esec.sdk.certificate;

import java.security.cert.X509Certificate;

public class KeyUsageVerifier implements Verifier {

	private final int[] keyUsages;

	/**
	 * @param keyUsages bits de Key Usage exigidos (0 = digitalSignature, 1 = nonRepudiation, 2 = keyEncipherment...)
	 */
	public KeyUsageVerifier(int[] keyUsages) {
		this.keyUsages = keyUsages;
	}

	@Override
	public boolean verify(X509Certificate certificate) {
		boolean[] bits = certificate.getKeyUsage();
		for (int bit : keyUsages) {
			if (bits == null || bit >= bits.length || !bits[bit]) {
				return false;
			}
		}
		return true;
	}
}

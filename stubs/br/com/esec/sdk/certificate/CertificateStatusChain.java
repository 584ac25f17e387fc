// Stand-in for the e-Sec SDK result of a certificate chain verification.
package br.com.esec.sdk.certificate;

public class CertificateStatusChain {

	/** Cadeia valida. */
	public static final int VALID = 0;
	/** Cadeia invalida (assinatura, AC confiavel, validade, revogacao ou restricoes dos verificadores). */
	public static final int INVALID = 1;

	private final int certChainStatus;

	CertificateStatusChain(int certChainStatus) {
		this.certChainStatus = certChainStatus;
	}

	public int getCertChainStatus() {
		return certChainStatus;
	}
}

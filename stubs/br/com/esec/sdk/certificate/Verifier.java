// Stand-in for the e-Sec SDK verifier supertype: a restriction that CertificateVerifier checks on the end certificate.
package br.com.esec.sdk.certificate;

import java.security.cert.X509Certificate;

public interface Verifier {

	/** true quando o certificado atende a restricao. */
	boolean verify(X509Certificate certificate);
}

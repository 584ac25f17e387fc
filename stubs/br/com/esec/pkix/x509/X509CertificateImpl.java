// Stand-in for the e-Sec SDK X.509 certificate wrapper, over java.security.cert.X509Certificate.
package br.com.esec.pkix.x509;

import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class X509CertificateImpl {

	/** EMAILADDRESS pelo nome, e nao como OID=#hex, no nome RFC 2253 do titular. */
	private static final Map<String, String> KEYWORDS = Collections.singletonMap("1.2.840.113549.1.9.1", "EMAILADDRESS");

	private final X509Certificate certificate;

	public X509CertificateImpl(Certificate certificate) throws X509Exception {
		if (!(certificate instanceof X509Certificate)) {
			throw new X509Exception("Certificado nao e X.509: " + certificate.getType());
		}
		this.certificate = (X509Certificate) certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * Titular, com nome RFC 2253 legivel (ex.: "CN=Fulano,EMAILADDRESS=fulano@exemplo.com.br").
	 */
	public Principal getSubject() {
		String name = certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, KEYWORDS);
		return () -> name;
	}

	public Date getNotBefore() {
		return certificate.getNotBefore();
	}

	public Date getNotAfter() {
		return certificate.getNotAfter();
	}

	/**
	 * OIDs da extensao Extended Key Usage; lista vazia quando o certificado nao a tem.
	 */
	public List<String> getExtendedKeyUsage() throws CertificateParsingException {
		List<String> oids = certificate.getExtendedKeyUsage();
		return oids == null ? Collections.<String>emptyList() : oids;
	}
}

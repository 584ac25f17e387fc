// Stand-in for the e-Sec SDK certificate chain verifier: checks a chain against the trusted CAs and the CRLs at a date.
package br.com.esec.sdk.certificate;

import br.com.esec.pkix.x509.X509CertificateImpl;
import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.manager.CertificateManager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CertificateVerifier {

	private final boolean checkRevocation;
	private final CertificateManager certificateManager;
	private final CRLManager crlManager;
	private final List<Verifier> verifiers = new ArrayList<Verifier>();

	/**
	 * @param checkRevocation consulta as LCRs do crlManager
	 * @param certificateManager ACs confiaveis
	 */
	public CertificateVerifier(boolean checkRevocation, CertificateManager certificateManager, CRLManager crlManager) {
		this.checkRevocation = checkRevocation;
		this.certificateManager = certificateManager;
		this.crlManager = crlManager;
	}

	/** Restricao a aplicar ao primeiro certificado da cadeia. */
	public void addVerifier(Verifier verifier) {
		verifiers.add(verifier);
	}

	/**
	 * A cadeia e valida quando o primeiro certificado atende a todos os verificadores e, subindo dele, cada
	 * certificado esta na validade na data e e assinado por uma AC (da propria cadeia ou das confiaveis) que o nao
	 * revogou em uma LCR carregada, ate chegar a uma AC confiavel.
	 */
	public CertificateStatusChain verify(X509CertificateImpl[] chain, Date date) throws IOException, GeneralSecurityException {
		List<X509Certificate> trusted = certificateManager.getCertificates();
		List<X509Certificate> candidates = new ArrayList<X509Certificate>(trusted);
		for (X509CertificateImpl cert : chain) {
			candidates.add(cert.getCertificate());
		}
		X509Certificate cert = chain[0].getCertificate();
		for (Verifier verifier : verifiers) {
			if (!verifier.verify(cert)) {
				return new CertificateStatusChain(CertificateStatusChain.INVALID);
			}
		}
		// cada volta sobe um nivel; mais voltas que certificados indicam um ciclo
		for (int level = 0; level < candidates.size(); level++) {
			if (date.before(cert.getNotBefore()) || date.after(cert.getNotAfter())) {
				break;
			}
			if (trusted.contains(cert)) {
				return new CertificateStatusChain(CertificateStatusChain.VALID);
			}
			X509Certificate issuer = findIssuer(cert, candidates);
			if (issuer == null || (checkRevocation && isRevoked(cert, issuer, date))) {
				break;
			}
			cert = issuer;
		}
		return new CertificateStatusChain(CertificateStatusChain.INVALID);
	}

	/** AC que assinou o certificado, ou null. */
	private static X509Certificate findIssuer(X509Certificate cert, List<X509Certificate> candidates) {
		for (X509Certificate candidate : candidates) {
			if (candidate.getBasicConstraints() >= 0 && candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
				try {
					cert.verify(candidate.getPublicKey());
					return candidate;
				} catch (GeneralSecurityException e) {
					// mesmo nome, outra chave: nao e o emissor
				}
			}
		}
		return null;
	}

	/** Revogado ate a data por uma LCR assinada pelo emissor. */
	private boolean isRevoked(X509Certificate cert, X509Certificate issuer, Date date) throws IOException, GeneralSecurityException {
		for (X509CRL crl : crlManager.getCRLs()) {
			X509CRLEntry entry = crl.getRevokedCertificate(cert);
			if (entry != null && !entry.getRevocationDate().after(date)
					&& crl.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
				try {
					crl.verify(issuer.getPublicKey());
					return true;
				} catch (GeneralSecurityException e) {
					// LCR nao assinada pelo emissor: nao vale
				}
			}
		}
		return false;
	}
}

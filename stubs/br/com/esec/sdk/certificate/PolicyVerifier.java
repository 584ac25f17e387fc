// Stand-in for the e-Sec SDK certificate-policy verifier: the certificate must carry one of the given policy OIDs.
package br.com.esec.sdk.certificate;

import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class PolicyVerifier implements Verifier {

	private final String[] policies;

	/**
	 * @param policies OIDs aceitos; '*' vale qualquer sequencia (ex.: "2.16.76.1.2.1.*")
	 */
	public PolicyVerifier(String[] policies) {
		this.policies = policies;
	}

	@Override
	public boolean verify(X509Certificate certificate) {
		byte[] extension = certificate.getExtensionValue(Extension.certificatePolicies.getId());
		if (extension == null) {
			return false;
		}
		for (PolicyInformation policy : CertificatePolicies.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getPolicyInformation()) {
			for (String oid : policies) {
				if (policy.getPolicyIdentifier().getId().matches(oid.replace(".", "\\.").replace("*", ".*"))) {
					return true;
				}
			}
		}
		return false;
	}
}

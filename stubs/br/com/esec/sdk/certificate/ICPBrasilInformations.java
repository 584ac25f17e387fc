// Stand-in for the e-Sec SDK ICP-Brasil certificate data: reads the ICP-Brasil otherName fields of the subjectAltName.
package br.com.esec.sdk.certificate;

import br.com.esec.pkix.x509.X509CertificateImpl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

/**
 * Dados ICP-Brasil do titular: {@link PersonInformations} (pessoa fisica) ou {@link LegalPersonInformation}
 * (pessoa juridica).
 */
public abstract class ICPBrasilInformations {

	/** Pessoa fisica: data de nascimento (ddmmaaaa), CPF, NIS, RG... */
	private static final String OID_PESSOA_FISICA = "2.16.76.1.3.1";
	/** Pessoa juridica: CNPJ. */
	private static final String OID_CNPJ = "2.16.76.1.3.3";
	/** Responsavel pela pessoa juridica, no mesmo formato da pessoa fisica. */
	private static final String OID_RESPONSAVEL = "2.16.76.1.3.4";

	/**
	 * Os otherNames ICP-Brasil sao lidos diretamente pelo OID: nao ha tabela de nomes a registrar.
	 */
	public static void registerOtherNames() {
	}

	/**
	 * Retorna os dados ICP-Brasil do certificado, ou null quando ele nao tem os campos de pessoa fisica nem de
	 * pessoa juridica.
	 */
	public static ICPBrasilInformations getICPBrasilInformations(X509CertificateImpl cert) {
		Map<String, String> otherNames = readOtherNames(cert.getCertificate().getExtensionValue(Extension.subjectAlternativeName.getId()));
		if (otherNames.containsKey(OID_CNPJ)) {
			return new LegalPersonInformation(cpf(otherNames.get(OID_RESPONSAVEL)));
		}
		if (otherNames.containsKey(OID_PESSOA_FISICA)) {
			return new PersonInformations(cpf(otherNames.get(OID_PESSOA_FISICA)));
		}
		return null;
	}

	/** CPF: posicoes 8 a 19, logo apos a data de nascimento. */
	private static String cpf(String value) {
		return value == null || value.length() < 19 ? null : value.substring(8, 19);
	}

	/** Valores dos otherNames da extensao subjectAltName, por OID. */
	private static Map<String, String> readOtherNames(byte[] subjectAltName) {
		Map<String, String> values = new HashMap<String, String>();
		if (subjectAltName == null) {
			return values;
		}
		for (GeneralName name : GeneralNames.getInstance(ASN1OctetString.getInstance(subjectAltName).getOctets()).getNames()) {
			if (name.getTagNo() == GeneralName.otherName) {
				ASN1Sequence otherName = ASN1Sequence.getInstance(name.getName());
				ASN1Encodable value = ASN1TaggedObject.getInstance(otherName.getObjectAt(1)).getObject();
				values.put(ASN1ObjectIdentifier.getInstance(otherName.getObjectAt(0)).getId(),
						value instanceof ASN1OctetString ? new String(((ASN1OctetString) value).getOctets(), StandardCharsets.ISO_8859_1)
								: ((ASN1String) value).getString());
			}
		}
		return values;
	}
}

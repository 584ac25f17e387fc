// Stand-in for the e-Sec SDK ICP-Brasil legal-person data (otherNames 2.16.76.1.3.3 and 2.16.76.1.3.4).
package br.com.esec.sdk.certificate;

public class LegalPersonInformation extends ICPBrasilInformations {

	private final String cpfResponsavel;

	LegalPersonInformation(String cpfResponsavel) {
		this.cpfResponsavel = cpfResponsavel;
	}

	public String getCPFResponsavel() {
		return cpfResponsavel;
	}
}

// Stand-in for the e-Sec SDK ICP-Brasil natural-person data (otherName 2.16.76.1.3.1).
package br.com.esec.sdk.certificate;

public class PersonInformations extends ICPBrasilInformations {

	private final String cpf;

	PersonInformations(String cpf) {
		this.cpf = cpf;
	}

	public String getCPF() {
		return cpf;
	}
}

// Stand-in for the e-Sec SDK licence registry: no licence can be validated here, so every licence is refused.
package br.com.esec.license;

public final class License {

	private License() {
	}

	/**
	 * Sempre recusa: nao ha como validar a licenca da organizacao, entao nenhuma e aceita.
	 */
	public static void addLicense(String organizationName, String license) {
		throw new SecurityException("Licenca de '" + organizationName + "' recusada: a validacao de licencas nao esta disponivel");
	}
}

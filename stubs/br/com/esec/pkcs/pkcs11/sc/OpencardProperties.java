// Stand-in for the e-Sec SDK smart-card (OpenCard) settings singleton: holds no settings, as no card reader is used.
package br.com.esec.pkcs.pkcs11.sc;

public final class OpencardProperties {

	private static final OpencardProperties INSTANCE = new OpencardProperties();

	private OpencardProperties() {
	}

	public static OpencardProperties getInstance() {
		return INSTANCE;
	}
}

// Stand-in for the e-Sec SDK PKCS#9 signing-time attribute: BouncyCastle already knows the attribute, so there is nothing to register.
package br.com.esec.pkcs.pkcs9;

public final class SigningTimeAttribute {

	private SigningTimeAttribute() {
	}

	public static void register() {
	}
}

// Stand-in for the e-Sec SDK X.509 exception: checked error on a certificate that can't be handled.
package br.com.esec.pkix.x509;

public class X509Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public X509Exception(String message) {
		super(message);
	}
}

// Stand-in for the e-Sec SDK JCA provider J128: a provider registered under its name, with no services.
package br.com.esec.j128;

import java.security.Provider;

public class J128 extends Provider {

	private static final long serialVersionUID = 1L;

	public J128() {
		super("J128", 1.0, "J128 (sem servicos)");
	}
}

// Stand-in for the e-Sec SDK JCA provider J128MSCAPI (Windows key store): a provider registered under its name, with no services.
package br.com.esec.j128.mscapi;

import java.security.Provider;

public class J128MSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public J128MSCAPI() {
		super("J128MSCAPI", 1.0, "J128 MSCAPI (sem servicos)");
	}
}

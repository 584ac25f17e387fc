// Stand-in for the e-Sec SDK exception raised when its native libraries can't be downloaded (none are needed here).
package br.com.esec.util.libs;

public class DownloadLibsException extends Exception {

	private static final long serialVersionUID = 1L;
}

// Stand-in for the e-Sec SDK CRL manager: keeps the CRLs of its repository and reloads them at the scheduled times.
package br.com.esec.sdk.crl;

import br.com.esec.sdk.crl.cache.ScheduleInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509CRL;
import java.util.List;

public class CRLManager {

	private final FileCRLRepository repository;
	private ScheduleInfo scheduleInfo;
	private List<X509CRL> crls;
	private long nextUpdate;

	public CRLManager(FileCRLRepository repository) {
		this.repository = repository;
	}

	public synchronized void setScheduleInfo(ScheduleInfo scheduleInfo) {
		this.scheduleInfo = scheduleInfo;
	}

	/**
	 * LCRs do repositorio: lidas na primeira consulta e de novo na primeira consulta apos cada horario programado.
	 */
	public synchronized List<X509CRL> getCRLs() throws IOException, GeneralSecurityException {
		long now = System.currentTimeMillis();
		if (crls == null || (scheduleInfo != null && now >= nextUpdate)) {
			crls = repository.load();
			if (scheduleInfo != null) {
				nextUpdate = scheduleInfo.nextAfter(now);
			}
		}
		return crls;
	}
}

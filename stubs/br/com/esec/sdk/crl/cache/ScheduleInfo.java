// Stand-in for the e-Sec SDK CRL update schedule: first update time and interval between updates.
package br.com.esec.sdk.crl.cache;

import java.util.Date;

public class ScheduleInfo {

	private static final long HOUR = 60 * 60 * 1000L;

	private final long interval;
	private final long start;

	/**
	 * @param intervalHours horas entre as atualizacoes; 0 = uma vez por dia
	 * @param start horario da primeira atualizacao
	 */
	public ScheduleInfo(int intervalHours, Date start) {
		this.interval = (intervalHours > 0 ? intervalHours : 24) * HOUR;
		this.start = start.getTime();
	}

	/** Primeiro horario programado depois de time (em ms). */
	public long nextAfter(long time) {
		return time < start ? start : start + ((time - start) / interval + 1) * interval;
	}
}

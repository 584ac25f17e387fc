package br.com.talbenex.safersend.core.service;

import java.io.IOException;
import java.util.Date;

/**
 *         Defines contract for StampProducer
 */
public interface StampProducer {

	/**
	 * Builds a stamp image showing stampDate and serialNumber.
	 */
	public byte[] getStamp(Date stampDate, String serialNumber) throws IOException;
	
	/**
	 * Returns a pixel image used as a stamp.
	 */
	public byte[] getPixelStamp() throws IOException;
	

}

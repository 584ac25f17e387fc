/*
 * Contract taking a Tracking event. add stores it and can fail with hashing or time-stamp errors,
 * while sendReport declares no checked exceptions.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.tsp.TSPException;

/**
 * 
 *         Defines contract for NotificationManager
 */
public interface NotificationManager {

	void add(Tracking tracking) throws IOException, TSPException, NoSuchAlgorithmException;
	
	void sendReport(Tracking tracking);
		
}

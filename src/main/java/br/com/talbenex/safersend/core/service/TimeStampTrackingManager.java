package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.TimeStampTracking;
import br.com.talbenex.safersend.core.domain.Tracking;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.persistence.EntityManager;

import org.bouncycastle.tsp.TSPException;

/**
 * 
 *         Defines contract for TimeStampTrackingManager
 */
public interface TimeStampTrackingManager {

	void setEntityManager(EntityManager entityManager);

	TimeStampTracking add(TimeStampTracking timeStampTracking);

	void update(TimeStampTracking timeStampTracking);

	/**
	 * Looks the record up by its nonce, as a decimal string.
	 */
	TimeStampTracking get(String nonce);

	List<TimeStampTracking> list();
	
	/**
	 * Builds a timestamped record for the tracking event; the hash and timestamp request can fail.
	 */
	TimeStampTracking createTimeStampTracking(Tracking tracking)
			throws NoSuchAlgorithmException, IOException, TSPException;

	/**
	 * Same, stamping the given payload.
	 */
	TimeStampTracking createTimeStampTracking(Tracking tracking, String payload)
			throws NoSuchAlgorithmException, IOException, TSPException;
}

/*
 * Creates RFC 3161 time-stamp records for Tracking entries. The payload bytes are hashed by
 * TSAClientManager, a time-stamp is requested for that hash with a random nonce, and the token's
 * serial number, generation time, nonce and encoded form are stored as a TimeStampTracking. That
 * record is persisted and linked back to the Tracking, whose notification date becomes the
 * time-stamp's generation time. Plain add, update, list and lookup-by-nonce operations use a DAO
 * built from the injected EntityManager.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.TimeStampTracking;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.TimeStampTrackingManager;

import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleTimeStampTrackingManager implements TimeStampTrackingManager
{
	@Autowired
	private TSAClientManager tsaClient;
	
	private DAO<TimeStampTracking> dao;
	
	@Override
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		dao = new DAO<TimeStampTracking>(entityManager, TimeStampTracking.class);
	}
	
	@Override
	@Transactional
	public TimeStampTracking add(TimeStampTracking timeStampTracking)
	{
		return dao.add(timeStampTracking);
	}
	
	@Override
	@Transactional
	public void update(TimeStampTracking timeStampTracking)
	{
		dao.update(timeStampTracking);
	}
	
	@Override
	@Transactional(readOnly=true)
	public TimeStampTracking get(String nonce)
	{
		// Looks up by nonce as the decimal string stored by createTimeStampTracking, for example
		// "3735928559", and expects exactly one match.
		return dao.createNamedQuery("findTimeStampTrackingByNonce")
				.setParameter("nonce", nonce)
				.getSingleResult();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	public List<TimeStampTracking> list()
	{
		return dao.createTypedQuery("select t from TimeStampTracking t")
				.getResultList();
	}
	
	@Override
	public TimeStampTracking createTimeStampTracking(Tracking tracking) throws TSPException, NoSuchAlgorithmException, IOException
	{
		// Time-stamps the string form of the tracking's payload; the payload must not be null.
		return createTimeStampTracking(tracking, tracking.getPayload().toString());
	}

	@Override
	public TimeStampTracking createTimeStampTracking(Tracking tracking, String payload) throws NoSuchAlgorithmException, IOException, TSPException
	{
		// String.getBytes() uses the platform default charset, so the hashed bytes, and therefore
		// the hash, depend on that setting.
		byte[] requestdata = payload.getBytes();
		
		byte[] hash = tsaClient.calculateHash(requestdata);
		
		TimeStampTokenInfo info = getTimeStampTokenInfo(hash);
		byte[] token = info.getEncoded();
		BigInteger serialNumber = info.getSerialNumber();
		Date genTime = info.getGenTime();
		BigInteger nonce = info.getNonce();
		
		// Nonce and serial number are stored as decimal strings, next to the hash, the raw request
		// bytes and the encoded token info; the last constructor argument is left null.
		TimeStampTracking timeStampTracking = new TimeStampTracking(nonce.toString(), hash, serialNumber.toString(), genTime, requestdata, token, null);
		
		// The time-stamp record is persisted before the Tracking is pointed at it; the Tracking
		// itself is only modified here and not saved.
		add(timeStampTracking);

		// The notification date comes from the time-stamp authority's generation time, not from
		// the local clock.
		tracking.setNotificationDate(genTime);
		tracking.setTimeStampTracking(timeStampTracking);
		
		return timeStampTracking;
	}
	
	private TimeStampTokenInfo getTimeStampTokenInfo(byte[] hash) throws NoSuchAlgorithmException, IOException, TSPException
	{
		// The nonce is a random non-negative 32-bit number from SHA1PRNG, between 0 and
		// 4294967295, which lets the response be matched to this request.
		TimeStampResponse tspresponse = tsaClient.requestTsp(hash, new BigInteger(32, SecureRandom.getInstance("SHA1PRNG")));
		return tspresponse.getTimeStampToken().getTimeStampInfo();
	}
}

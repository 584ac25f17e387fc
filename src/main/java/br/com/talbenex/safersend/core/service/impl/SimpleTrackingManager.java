/*
 * Stores and updates Tracking entities and finds one by a watermark value, using a DAO built from
 * the injected EntityManager inside the class-level transaction.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.TrackingManager;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleTrackingManager implements TrackingManager
{
	static final Logger LOG = LoggerFactory.getLogger(SimpleTrackingManager.class);
	
	private DAO<Tracking> dao;
	
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		dao = new DAO<Tracking>(entityManager, Tracking.class);
	}
	
	@Transactional
	public void add(Tracking tracking)
	{
		dao.add(tracking);
	}
	
	@Override
	@Transactional
	public void update(Tracking tracking)
	{
		dao.update(tracking);
	}

	@Override
	public Tracking findByWatermark(String watermark)
	{	
		Tracking result = null;
		
		try {	
			// The watermark is compared with the userAgent field, and one matching row is
			// expected.
			result = dao.createTypedQuery("select m from Tracking m where m.userAgent = :userAgent")
			.setParameter("userAgent", watermark)
			.getSingleResult();
	    } catch (NoResultException e) {
	    	// A missing match is rethrown as a new NoResultException that carries only the
	    	// original message, so callers still see the exception for no match.
	    	throw new NoResultException(e.getMessage());
		} catch (Exception e) {		
			// Any other failure, such as several matches, is logged and the method returns null
			// instead of throwing.
			LOG.error(e.getMessage(), e);
		}
		
		return result;
	}
}

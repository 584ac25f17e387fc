/*
 * Provides add, update, get-by-id and list operations for SmsMessage entities through a DAO built
 * from the injected EntityManager, with read-only transactions for lookups.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.SmsMessage;
import br.com.talbenex.safersend.core.service.SmsMessageManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleSmsMessageManager implements SmsMessageManager
{
	private DAO<SmsMessage> dao;
	
	@Override
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		// Declared as an interface method, so the setter is part of the SmsMessageManager contract
		// as well as the injection point.
		dao = new DAO<SmsMessage>(entityManager, SmsMessage.class);
	}
	
	@Override
	@Transactional
	public SmsMessage add(SmsMessage smsMessage)
	{
		return dao.add(smsMessage);
	}
	
	@Override
	@Transactional
	public void update(SmsMessage smsMessage)
	{
		// The DAO's return value is discarded, so callers keep the instance they passed.
		dao.update(smsMessage);
	}
	
	@Override
	@Transactional(readOnly=true)
	public SmsMessage get(int id)
	{
		// The id is an int here, unlike the long ids used by the other managers in this package,
		// and exactly one match is read.
		return dao.createTypedQuery("select s from SmsMessage s where s.id = :id")
			.setParameter("id", id)
			.getSingleResult();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	public List<SmsMessage> list()
	{
		return dao.createTypedQuery("select s from SmsMessage s")
				.getResultList();
	}
}

/*
 * Provides add, update, delete, get-by-id and list operations for SmimeCertificate entities
 * through a DAO built from the injected EntityManager. Writes use the class-level transaction and
 * reads are read-only.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.service.SmimeCertificateManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleSmimeCertificateManager implements SmimeCertificateManager
{
	private DAO<SmimeCertificate> dao;
	
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		dao = new DAO<SmimeCertificate>(entityManager, SmimeCertificate.class);
	}
	
	@Override
	@Transactional
	public SmimeCertificate add(SmimeCertificate smimeCertificate)
	{
		return dao.add(smimeCertificate);
	}
	
	@Override
	@Transactional
	public void delete(long id)
	{
		// Uses the DAO's own get here, while get(long) below runs a JPQL query on the id, so the
		// two lookups take different paths.
		SmimeCertificate smimeCertificate = dao.get(id);
		dao.delete(smimeCertificate);
	}
	
	@Override
	@Transactional
	public void update(SmimeCertificate smimeCertificate)
	{
		// The value returned by the DAO's update is dropped, so callers keep working with the
		// instance they passed in.
		dao.update(smimeCertificate);
	}
	
	@Override
	@Transactional(readOnly=true)
	public SmimeCertificate get(long id)
	{
		// Reads exactly one certificate whose id matches.
		return dao.createTypedQuery("select s from SmimeCertificate s where s.id = :id")
			.setParameter("id", id)
			.getSingleResult();
	}
	
	@Override
	@Transactional(readOnly=true)
	public List<SmimeCertificate> list()
	{
		return dao.createTypedQuery("select s from SmimeCertificate s")
				.getResultList();
	}
	
}

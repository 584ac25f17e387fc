/*
 * Stores, loads, looks up and deletes Auditing rows through one DAO bound to the container's
 * EntityManager; reads run in read-only transactions and writes in the class-wide transaction.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Auditing;
import br.com.talbenex.safersend.core.service.AuditManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleAuditManager.
 */
@Service
@Transactional
public class SimpleAuditManager implements AuditManager {

	/** The dao for audit entries. */
	private DAO<Auditing> dao;

	/**
	 * The container calls this injector before any other method runs; until then dao is null, and
	 * every method here goes through it.
	 */
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, Auditing.class);
	}

	@Override
	@Transactional
	public Auditing add(Auditing auditing) {
		return dao.add(auditing);
	}

	@Override
	@Transactional(readOnly = true)
	public Auditing get(long id) {
		return dao.get(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Auditing> getByAction(String action) {
		// Matches the action text exactly; an action with no rows gives an empty list, not an
		// exception.
		return dao.createTypedQuery("select a from Auditing a where a.action = :action")
				.setParameter("action", action).getResultList();
	}

	@Override
	@Transactional
	public void delete(Auditing auditing) {
		dao.delete(auditing);
	}
}

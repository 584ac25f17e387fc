/*
 * Reads Authority rows, one by name or all at once, through a DAO bound to the injected
 * EntityManager, each inside a read-only transaction.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Authority;
import br.com.talbenex.safersend.core.service.AuthorityManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleAuthorityManager.
 */
@Service
@Transactional
public class SimpleAuthorityManager implements AuthorityManager {

	/** The dao for authorities. */
	private DAO<Authority> dao;

	/**
	 * Must run before get or list, since both use the dao created here.
	 */
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, Authority.class);
	}

	/**
	 * A name matching more than one row makes getSingleResult throw NonUniqueResultException.
	 */
	@Override
	@Transactional(readOnly = true)
	public Authority get(String name) {
		// getSingleResult throws NoResultException for an unknown name.
		return dao.createTypedQuery("select a from Authority a where a.name = :name").setParameter("name", name)
				.getSingleResult();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Authority> list() {
		// The query has no ordering clause, so callers must not rely on the order of the list.
		return dao.createTypedQuery("select a from Authority a").getResultList();
	}
}

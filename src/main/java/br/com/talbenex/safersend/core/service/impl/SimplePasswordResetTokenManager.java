/*
 * Stores, finds and removes PasswordResetToken rows through a DAO over the injected EntityManager.
 * get needs the token to match exactly one row, and delete removes by member rather than by token.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.PasswordResetToken;
import br.com.talbenex.safersend.core.service.PasswordResetTokenManager;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimplePasswordResetTokenManager.
 */
@Service
@Transactional
public class SimplePasswordResetTokenManager implements PasswordResetTokenManager {
	
	private DAO<PasswordResetToken> dao;
	
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<PasswordResetToken>(entityManager, PasswordResetToken.class);
	}
	
	@Override
	@Transactional(readOnly = true)
	public PasswordResetToken get(String token) {
		return dao.createTypedQuery("select p from PasswordResetToken p where p.token = :token")
				.setParameter("token", token).getSingleResult();
	}

	@Override
	public void add(PasswordResetToken passwordResetToken) {
		dao.add(passwordResetToken);
	}

	@Override
	public void delete(long memberId) {
		// A bulk JPQL delete removes every token of the member in one statement without loading
		// the entities; a member with no tokens simply affects zero rows.
		dao.createQuery("delete from PasswordResetToken p where p.member.id = :memberId")
				.setParameter("memberId", memberId).executeUpdate();
	}

}

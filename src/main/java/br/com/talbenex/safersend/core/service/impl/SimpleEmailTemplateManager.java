/*
 * Stores and reads MailTemplate entities through a DAO over the injected EntityManager. post adds,
 * put updates, delete removes and get loads by id. getByAccountId lists the templates whose
 * accountId field equals the argument.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.MailTemplate;
import br.com.talbenex.safersend.core.service.EmailTemplateManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleEmailTemplateManager.
 */
@Service
@Transactional
public class SimpleEmailTemplateManager implements EmailTemplateManager {

	/** The dao. */
	private DAO<MailTemplate> dao;

	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, MailTemplate.class);
	}

	@Override
	@Transactional(readOnly = true)
	public MailTemplate get(Long id) {
		return dao.get(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<MailTemplate> getByAccountId(Long accountId) {
		// Matches the plain accountId field rather than an association; an account with no
		// templates yields an empty list.
		return dao.createTypedQuery("select m from MailTemplate m where m.accountId = :accountId")
				.setParameter("accountId", accountId).getResultList();
	}

	@Override
	@Transactional
	public MailTemplate post(MailTemplate mailTemplate) {
		return dao.add(mailTemplate);
	}

	@Override
	@Transactional
	public MailTemplate put(MailTemplate mailTemplate) {
		return dao.update(mailTemplate);
	}

	@Override
	@Transactional
	public void delete(MailTemplate mailTemplate) {
		dao.delete(mailTemplate);
	}
}

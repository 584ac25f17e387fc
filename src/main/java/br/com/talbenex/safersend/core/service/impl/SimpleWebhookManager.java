/*
 * Adds, deletes and looks up AccountWebhook entities, by id or for every webhook of one account,
 * through a DAO built from the injected EntityManager. The class carries no class-level
 * @Transactional, so only the annotated methods run inside a transaction.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.AccountWebhook;
import br.com.talbenex.safersend.core.service.WebhookManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SimpleWebhookManager implements WebhookManager
{
	final static Logger logger = LoggerFactory.getLogger(SimpleWebhookManager.class);
	
	private DAO<AccountWebhook> dao;
	
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager)
	{
		dao = new DAO<AccountWebhook>(entityManager, AccountWebhook.class);
	}
	
	@Override
	@Transactional
	public AccountWebhook add(AccountWebhook accountWk)
	{
		return dao.add(accountWk);
	}
	
	@Override
	@Transactional
	public void delete(AccountWebhook accountWk)
	{		
		// The caller passes the entity itself, unlike the delete-by-id methods of the other
		// managers.
		dao.delete(accountWk);		
	}	
	
	@Override
	@Transactional(readOnly = true)
	public AccountWebhook get(long id)
	{		
		// Uses the named query "findAccountWebhookById" with an "id" parameter and expects exactly
		// one row.
		return dao.createNamedQuery("findAccountWebhookById")
				.setParameter("id", id)
				.getSingleResult();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<AccountWebhook> getByAccount(long accountId)
	{
		// Returns all webhooks whose account id matches, in no defined order; an account without
		// webhooks gives an empty list.
		return dao.createTypedQuery("select a from AccountWebhook a where a.account.id = :accountId")				
				.setParameter("accountId", accountId)
				.getResultList();
	}
	
}

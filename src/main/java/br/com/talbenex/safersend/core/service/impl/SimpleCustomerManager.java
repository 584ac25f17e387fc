/*
 * Stores and looks up Customer entities through a DAO created from the injected EntityManager.
 * Writes go straight to the DAO, and lookups run JPQL queries. The single-result ones, get and
 * getByCode, fail rather than return null when no row or more than one matches.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.service.CustomerManager;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleCustomerManager.
 */
@Service
@Transactional
public class SimpleCustomerManager implements CustomerManager {

	/** The dao for customers. */
	private DAO<Customer> dao;

	@Override
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, Customer.class);
	}

	@Override
	@Transactional
	public Customer add(Customer customer) {
		return dao.add(customer);
	}

	@Override
	@Transactional
	public void delete(long id) {
		// Loads the entity by id first, because the DAO's delete takes an instance.
		Customer customer = dao.get(id);
		dao.delete(customer);
	}

	@Override
	@Transactional
	public void update(Customer customer) {
		dao.update(customer);
	}

	@Override
	@Transactional(readOnly = true)
	public Customer get(long id) {
		// Queries by id instead of calling dao.get, so a missing id fails in getSingleResult.
		return dao.createTypedQuery("select c from Customer c where c.id = :id").setParameter("id", id).getSingleResult();
	}
	
	@Override
	@Transactional(readOnly = true)
	public Customer getByCode(String code) {
		return dao.createTypedQuery("select c from Customer c where c.code = :code").setParameter("code", code)
				.getSingleResult();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Customer> list() {
		return dao.createTypedQuery("select c from Customer c").getResultList();
	}

	@Override
	public List<Customer> getByAccount(Account account) {
		// Compares the whole Account entity, so the argument must refer to a stored account.
		return dao.createTypedQuery("select c from Customer c where c.account = :account").setParameter("account", account).getResultList();
	}

}

package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.type.AccountStatus;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.collection.spi.PersistentCollection;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class SimpleAccountManager.
 */
@Service
@Transactional
public class SimpleAccountManager implements AccountManager {

	/** The dao for accounts. */
	private DAO<Account> dao;

	/**
	 * Spring passes its shared, transaction-bound EntityManager proxy, which the DAO keeps for
	 * every call.
	 */
	@Override
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<>(entityManager, Account.class);
	}

	@Override
	@Transactional
	public Account add(Account account) {
		return dao.add(account);
	}

	@Override
	@Transactional
	public void update(Account account) {
		// Sets this copy never held (null; the customers getter turns null into a new empty set)
		// keep the stored ones: merging them in would orphan the stored sets and fail the flush.
		Account stored = dao.get(account.getId());
		if (account.getMembers() == null) {
			account.setMembers(stored.getMembers());
		}
		if (account.getServiceMembers() == null) {
			account.setServiceMembers(stored.getServiceMembers());
		}
		// A PersistentCollection came from a loaded account and is kept even when empty; only a
		// plain empty set is replaced.
		if (!(account.getCustomers() instanceof PersistentCollection) && account.getCustomers().isEmpty()) {
			account.setCustomers(stored.getCustomers());
		}
		// The merge result is dropped, so the caller's account stays detached.
		dao.update(account);
	}

	@Override
	@Transactional(readOnly = true)
	public Account get(long id) {
		// getSingleResult throws NoResultException when no account has the id, unlike dao.get,
		// which returns null.
		return dao.createNamedQuery("findAccountById").setParameter("id", id).getSingleResult();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Account> list() {
		return dao.createTypedQuery("select a from Account a").getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Account> getListActive() {
		return dao.createTypedQuery("select a from Account a where a.status = :status")
				.setParameter("status", AccountStatus.ACTIVE).getResultList();
	}

	@Override
	@Transactional
	public void addCustomer(Long accountId, Customer customer) {
		// The account owns the customer's account_id column and cascades to it, so the merge
		// stores the new customer linked to the account.
		Account account = get(accountId);
		account.addCustomer(customer);
		dao.update(account);
	}
}

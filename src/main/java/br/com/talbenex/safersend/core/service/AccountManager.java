/*
 * Contract for storing, updating and reading accounts, for listing all accounts or only the active
 * ones, and for attaching a customer to an account.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * 
 *         Defines contract for AccountManager
 */
public interface AccountManager {

	/**
	 * Lets a caller supply the JPA EntityManager that the implementation uses.
	 */
	void setEntityManager(EntityManager entityManager);

	Account add(Account account);

	void update(Account account);

	Account get(long id);

	List<Account> list();

	List<Account> getListActive();

	void addCustomer(Long accountId, Customer customer);

}

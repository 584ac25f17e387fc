/*
 * Contract for persisting customers and finding them by id, by custom code, by account, or all at
 * once.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * 
 *         Defines contract for CustomerManager
 */
public interface CustomerManager {

	void setEntityManager(EntityManager entityManager);

	Customer add(Customer customer);

	void update(Customer customer);

	void delete(long id);

	Customer get(long id);

	/**
	 * Looks a customer up by its custom code string rather than by its numeric id.
	 */
	Customer getByCode(String customCode);

	List<Customer> list();

	List<Customer> getByAccount(Account account);
}

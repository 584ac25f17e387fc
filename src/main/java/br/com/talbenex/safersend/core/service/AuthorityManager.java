/*
 * Contract for reading security authorities, either one by its name or all of them.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Authority;

import java.util.List;

/**
 * 
 *         Defines contract for AuthorityManager
 */
public interface AuthorityManager {

	Authority get(String name);

	List<Authority> list();
}

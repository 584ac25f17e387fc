package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.ServiceMember;

/**
 * 
 *         Defines contract for ServiceMemberManager
 */
public interface ServiceMemberManager {

	/**
	 * Looks up a service member by id and key.
	 */
	ServiceMember get(String id, String key);
}

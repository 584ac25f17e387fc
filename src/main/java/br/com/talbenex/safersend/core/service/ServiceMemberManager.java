package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.ServiceMember;

/**
 * 
 *         Defines contract for ServiceMemberManager
 */
public interface ServiceMemberManager {

	/**
	 * Looks up a service member by username and token.
	 */
	ServiceMember get(String username, String token);
}

package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.Member;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * 
 *         Defines contract for MemberManager
 */
public interface MemberManager {

	void setEntityManager(EntityManager entityManager);

	Member add(Member member);

	void update(Member member);

	Member get(long id);

	/**
	 * Looks up a member by login; the user details service depends on it.
	 */
	Member get(String login);
	
	Member getByCpf(String cpf);

	List<Member> list();

	/**
	 * Returns one page of members of pageSize entries.
	 */
	List<Member> list(long page, long pageSize);

	void add(Member member, String[] authorityNames);

	void update(Member member, String[] authorityNames);

	/**
	 * Creates the member with the given authorities and sends activation using baseUrl.
	 */
	void register(Member member, String[] authorityNames, String baseUrl) throws Exception;
	
	/**
	 * Returns the member only while the given action is still pending.
	 */
	Member getPendingActivation(Long memberId, String action);
}

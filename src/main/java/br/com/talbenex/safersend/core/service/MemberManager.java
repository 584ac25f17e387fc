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
	 * Returns the account's members except the current user.
	 */
	List<Member> list(long accountId, long currentUserId);

	void add(Member member, String[] authorityNames);

	void update(Member member, String[] authorityNames);

	/**
	 * Creates the member with the given authorities and sends activation using baseUrl.
	 */
	void register(Member member, String[] authorityNames, String baseUrl) throws Exception;
	
	/**
	 * Returns the member only while its activation with the given code is still pending.
	 */
	Member getPendingActivation(Long memberId, String activationCode);
}

/*
 * Manages Member records: storage through a DAO over the injected EntityManager, authorities
 * assigned by name through AuthorityManager, and self-registration. register saves the member's
 * Account through AccountManager, then saves the member with its authorities, then mails an
 * activation link built from the member's id and activation code. getPendingActivation returns the
 * member only while its status is REGISTERED and both the id and the code match. Both update
 * methods load the stored member and copy selected fields onto it, leaving the rest as stored.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.dao.DAO;
import br.com.talbenex.safersend.core.domain.Authority;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.AuthorityManager;
import br.com.talbenex.safersend.core.service.CommunicationManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.type.MemberStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class SimpleMemberManager implements MemberManager {

	@Autowired
	private AccountManager accountManager;
	@Autowired
	private AuthorityManager authManager;
	@Autowired
	private CustomerManager customerManager;
	@Autowired
	private CommunicationManager communicationManager;

	private DAO<Member> dao;

	@Override
	@PersistenceContext
	public void setEntityManager(EntityManager entityManager) {
		this.dao = new DAO<Member>(entityManager, Member.class);
	}

	@Override
	@Transactional
	public Member add(Member member) {
		return dao.add(member);
	}

	@Override
	@Transactional
	public void add(Member member, String[] authorities) {
		// Persisted first; then each authority name is resolved and attached, and the member is
		// written again so that the attachments are saved.
		dao.add(member);
		// inserting authorities
		for (String name : authorities) {
			final Authority authority = authManager.get(name);
			member.addAuthority(authority);
		}
		dao.update(member);
	}

	@Override
	@Transactional
	public void update(Member member, String[] authorities) {
		// Works on the stored member: its authorities are cleared and rebuilt from the names, then
		// only name, email, cpf and phone are copied, so status, customer and the other fields
		// keep their stored values.
		final Member memberToUpdate = get(member.getId());
		memberToUpdate.getAuthorities().clear();
		// inserting authorities
		for (String name : authorities) {
			final Authority authority = authManager.get(name);
			memberToUpdate.addAuthority(authority);
		}
		memberToUpdate.setName(member.getName());
		memberToUpdate.setEmail(member.getEmail());
		memberToUpdate.setCpf(member.getCpf());
		memberToUpdate.setPhone(member.getPhone());
		dao.update(memberToUpdate);
	}

	@Override
	@Transactional
	public void update(Member member) {
		// Copies the same four contact fields as the overload above; authorities are replaced only
		// when the argument carries a non-null collection, and they are taken whole rather than
		// resolved by name.
		final Member memberToUpdate = get(member.getId());
		memberToUpdate.setName(member.getName());
		memberToUpdate.setEmail(member.getEmail());
		memberToUpdate.setCpf(member.getCpf());
		memberToUpdate.setPhone(member.getPhone());
		
		// This customer resolution is overwritten after the if/else, which always assigns the incoming
		// member's customer.
		if (member.getCustomer() != null && member.getCustomer().getId() != null) {
			Customer customer = customerManager.get(member.getCustomer().getId());
			memberToUpdate.setCustomer(customer);
		} else {
			memberToUpdate.setCustomer(null);
		}
		memberToUpdate.setCustomer(member.getCustomer());

		if (member.getAuthorities() != null) {
			memberToUpdate.setAuthorities(member.getAuthorities());
		}
		// A status given by the caller (e.g. activation) is kept; password and account stay as stored.
		if (member.getStatus() != null) {
			memberToUpdate.setStatus(member.getStatus());
		}
		dao.update(memberToUpdate);
	}

	@Override
	@Transactional(readOnly = true)
	public Member get(long id) {
		return dao.get(id);
	}

	@Override
	@Transactional(readOnly = true)
	public Member get(String email) {
		// Uses the named query findMemberByEmail; with no match, or several, the single-result
		// call fails instead of returning null.
		return dao.createNamedQuery("findMemberByEmail").setParameter("email", email).getSingleResult();
	}
	
	@Override
	@Transactional(readOnly = true)
	public Member getByCpf(String cpf) {
		// The cpf must identify exactly one member, or getSingleResult fails.
		return dao.createTypedQuery("select m from Member m where m.cpf = :cpf").setParameter("cpf", cpf).getSingleResult();
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Member> list() {
		return dao.createTypedQuery("select m from Member m").getResultList();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Member> list(long accountId, long currentUserId) {
		// Lists the account's members except the caller, e.g. account 3 with currentUserId 9
		// returns every member of account 3 other than member 9.
		return dao.createTypedQuery("select m from Member m where m.account.id = :accountId and m.id not in (:currentUserId)")
				.setParameter("accountId", accountId).setParameter("currentUserId", currentUserId).getResultList();
	}

	@Override
	@Transactional
	public void register(Member member, String[] authorities, String appUrl) throws Exception {
		// The account is saved before the member that refers to it.
		accountManager.add(member.getAccount());
		add(member, authorities);

		Map<String, String> parameters = new HashMap<>();
		// Example: appUrl "/app", id 5 and activation code abc give "/app/member/activate/5/abc".
		parameters.put("url", appUrl + "/member/activate/" + member.getId() + "/" + member.getActivationCode());

		// Sent after both inserts, while this method's transaction is still open; the subject and
		// the template name are fixed here.
		communicationManager.sendMailWithTemplate(new InternetAddress(member.getEmail()), member.getName(),
				"[Envio Seguro] Registro de usuário", null, "registerActivation.ftl", parameters);
	}
	
	@Override
	@Transactional(readOnly = true) 
	public Member getPendingActivation(Long memberId, String activationCode) {
		StringBuilder sql = new StringBuilder();
		// All three conditions must hold, so an already active member or a wrong code matches
		// nothing, and getSingleResult then fails rather than returning null.
		sql.append("select m from Member m where m.status = :status ");
		sql.append("and m.activationCode = :activationCode and m.id = :memberId ");

		return dao.createQuery(sql.toString()).setParameter("memberId", memberId)
				.setParameter("activationCode", activationCode)
				.setParameter("status", MemberStatus.REGISTERED).getSingleResult();
	}

}

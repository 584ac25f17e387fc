/*
 * Integration tests for accounts and customers, members with roles, registration with a mailed
 * activation link, login lookup, service members and password reset tokens. Each test uses a
 * nanosecond uid in account names, emails, CPFs and codes, so rows from earlier runs do not match.
 * newAccount is also reused by AccountSettingsTest.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.internet.MimeMessage;
import javax.persistence.NoResultException;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

import com.icegreen.greenmail.util.GreenMailUtil;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.PasswordResetToken;
import br.com.talbenex.safersend.core.domain.ServiceMember;
import br.com.talbenex.safersend.core.sec.UserService;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.PasswordResetTokenManager;
import br.com.talbenex.safersend.core.service.ServiceMemberManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MemberStatus;

/** Contas, clientes, membros com papeis, cadastro com ativacao, login, membros de servico e tokens. */
public class AccountsMembersTest extends AbstractContextTest {

	@Autowired private AccountManager accountManager;
	@Autowired private CustomerManager customerManager;
	@Autowired private MemberManager memberManager;
	@Autowired private UserService userService;
	@Autowired private ServiceMemberManager serviceMemberManager;
	@Autowired private PasswordResetTokenManager tokenManager;

	private final String uid = Long.toString(System.nanoTime());

	/**
	 * Builds an unsaved ACTIVE account in which only the name varies with uid; callers must still
	 * persist it.
	 */
	static Account newAccount(String uid) {
		return new Account("Conta " + uid, "01000000", "Rua A", 10L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE);
	}

	private Member newMember(Account account) {
		Member member = new Member();
		member.setName("Membro " + uid);
		member.setEmail("m" + uid + "@exemplo.test");
		member.setCpf(uid);
		member.setAccount(account);
		return member;
	}

	/**
	 * Gathers the authority names into a sorted set, so role checks ignore order and duplicates.
	 */
	private static Set<String> names(UserDetails member) {
		Set<String> names = new TreeSet<>();
		for (GrantedAuthority authority : member.getAuthorities()) {
			names.add(authority.getAuthority());
		}
		return names;
	}

	@Test
	public void accountUpdateKeepsItsCustomers() {
		Account account = accountManager.add(newAccount(uid));
		Customer customer = new Customer();
		customer.setCode("c" + uid);
		accountManager.addCustomer(account.getId(), customer);

		account.setCity("Campinas");
		accountManager.update(account);

		assertEquals("Campinas", accountManager.get(account.getId()).getCity());
		assertTrue(accountManager.getListActive().contains(account));
		assertEquals(account.getId(), customerManager.getByCode("c" + uid).getAccount().getId());
		assertEquals(1, customerManager.getByAccount(account).size());
	}

	@Test
	public void membersWithAuthoritiesAndLogin() {
		Member member = newMember(accountManager.add(newAccount(uid)));
		// Roles are given by name; loadUserByUsername finds the member by email and returns both
		// roles.
		memberManager.add(member, new String[] { "ROLE_ADMIN", "ROLE_USER" });

		assertEquals(member.getId(), memberManager.getByCpf(uid).getId());
		assertTrue(memberManager.list().stream().anyMatch(m -> m.getId().equals(member.getId())));
		UserDetails details = userService.loadUserByUsername(member.getEmail());
		assertEquals(new TreeSet<>(Arrays.asList("ROLE_ADMIN", "ROLE_USER")), names(details));

		member.setName("Outro nome");
		// The role array replaces the earlier roles rather than adding to them, so only
		// ROLE_OPERATOR is left.
		memberManager.update(member, new String[] { "ROLE_OPERATOR" });
		Member stored = memberManager.get(member.getId());
		assertEquals("Outro nome", stored.getName());
		assertEquals(new TreeSet<>(Arrays.asList("ROLE_OPERATOR")), names(stored));

		// Um formulario traz so os dados editaveis: a conta guardada fica.
		Member form = new Member();
		form.setId(member.getId());
		form.setName("Nome do formulario");
		form.setEmail(member.getEmail());
		form.setCpf(uid);
		memberManager.update(form);
		stored = memberManager.get(member.getId());
		assertEquals("Nome do formulario", stored.getName());
		assertEquals(member.getAccount().getId(), stored.getAccount().getId());

		try {
			// An unknown email makes loadUserByUsername throw UsernameNotFoundException.
			userService.loadUserByUsername("ninguem" + uid + "@exemplo.test");
			fail();
		} catch (UsernameNotFoundException expected) {
		}
	}

	@Test
	public void registerMailsActivationCodeMatchedOnlyWhileRegistered() throws Exception {
		Member member = newMember(newAccount(uid));
		memberManager.register(member, new String[] { "ROLE_USER" }, "http://app.test");

		String body = null;
		for (int i = 0; i < 40 && body == null; i++) {
			for (MimeMessage mail : smtp.getReceivedMessagesForDomain(member.getEmail())) {
				body = GreenMailUtil.getBody(mail);
			}
			Thread.sleep(500);
		}
		// The expected link is the base URL given to register, then /member/activate/, the member
		// id and the activation code that register set.
		String url = "http://app.test/member/activate/" + member.getId() + "/" + member.getActivationCode();
		assertTrue(body, body.contains(url));

		// Only a member still awaiting activation is returned; once set to ACTIVE, its login is
		// enabled and the same id and code give NoResultException.
		Member pending = memberManager.getPendingActivation(member.getId(), member.getActivationCode());
		pending.setStatus(MemberStatus.ACTIVE);
		memberManager.update(pending);
		assertTrue(userService.loadUserByUsername(member.getEmail()).isEnabled());
		try {
			memberManager.getPendingActivation(member.getId(), member.getActivationCode());
			fail();
		} catch (NoResultException expected) {
		}
	}

	@Test
	public void serviceMembersAndPasswordResetTokens() {
		Account account = newAccount(uid);
		ServiceMember service = new ServiceMember();
		service.setUsername("svc" + uid);
		service.setToken("tok" + uid);
		service.setAccount(account);
		accountManager.add(account.addServiceMember(service));
		assertEquals(account.getId(), serviceMemberManager.get("svc" + uid, "tok" + uid).getAccount().getId());

		Member member = memberManager.add(newMember(account));
		PasswordResetToken token = new PasswordResetToken();
		token.setToken("r" + uid);
		token.setMember(member);
		tokenManager.add(token);
		assertEquals(member.getId(), tokenManager.get("r" + uid).getMember().getId());
		// Deleting by member id removes this token, so the lookup by its text then throws
		// NoResultException.
		tokenManager.delete(member.getId());
		try {
			tokenManager.get("r" + uid);
			fail();
		} catch (NoResultException expected) {
		}
	}
}

/*
 * Integration tests against the running context for general account settings and their reset, mail
 * templates, webhooks, S/MIME certificates and the audit advice. Each test builds its own account,
 * whose name carries a nanosecond value so that rows left by earlier runs in the shared database
 * do not collide. Each test removes the files and rows it checks but leaves the account rows in
 * place.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.annotation.Annotation;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.persistence.NoResultException;
import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import br.com.talbenex.safersend.core.audit.Audit;
import br.com.talbenex.safersend.core.audit.AuditAdvice;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.AccountWebhook;
import br.com.talbenex.safersend.core.domain.Auditing;
import br.com.talbenex.safersend.core.domain.Config;
import br.com.talbenex.safersend.core.domain.MailTemplate;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SmimeCertificate;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.AuditManager;
import br.com.talbenex.safersend.core.service.EmailTemplateManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.SmimeCertificateManager;
import br.com.talbenex.safersend.core.service.WebhookManager;
import br.com.talbenex.safersend.core.service.impl.SimpleConfigManager;
import br.com.talbenex.safersend.core.type.NotificationType;

/** Configuracoes da conta, modelos de e-mail, webhooks, certificados S/MIME e auditoria. */
public class AccountSettingsTest extends AbstractContextTest {

	@Autowired private AccountManager accountManager;
	@Autowired private SimpleConfigManager configManager;
	@Autowired private EmailTemplateManager templateManager;
	@Autowired private WebhookManager webhookManager;
	@Autowired private SmimeCertificateManager smimeManager;
	@Autowired private AuditManager auditManager;
	@Autowired private MemberManager memberManager;
	@Autowired private DataSource dataSource;

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own value for
	 * names, emails and URLs.
	 */
	private final String uid = Long.toString(System.nanoTime());
	/**
	 * Built here but stored by each test through accountManager.add, which assigns the id used
	 * below.
	 */
	private final Account account = AccountsMembersTest.newAccount(uid);

	@Test
	public void generalSettingsAndResetRemovesOnlyTheFourKeys() throws Exception {
		long id = accountManager.add(account).getId();
		// A template Config added outside the general settings, used to check that
		// resetAccountConfig leaves it alone.
		Config template = new Config("template_" + uid, "<p>${body}</p>");
		template.setAccount(account);
		configManager.add(template);

		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		// The final number is read back later through the "purge" key, so the 60 of the second
		// call must replace this 30.
		configManager.addGeneralConfig(id, null, new MockMultipartFile("logo", "logo.png", "image/png", png), "blue", account, 30);
		configManager.addGeneralConfig(id, "https://renovar.local/" + uid, null, "green", account, 60);
		String logo = configManager.get(id, "logo_key").getValue();
		// The logo is saved under a relative var/ path and holds exactly the uploaded bytes; the
		// test deletes that file at the end.
		assertTrue(logo.startsWith("var/"));
		assertArrayEquals(png, Files.readAllBytes(Paths.get(logo)));
		assertEquals("green", configManager.get(id, "color_theme_key").getValue());
		assertEquals("60", configManager.getTemplateEmail(id, "purge").getValue());
		assertEquals("https://renovar.local/" + uid, configManager.get(id, "link_renovation_key").getValue());
		assertEquals(4, configManager.getGeneralConfigByAccountId(id).size());

		// After the reset none of the four general keys remain, while the per-account template is
		// still found.
		configManager.resetAccountConfig(id);
		assertTrue(configManager.getGeneralConfigByAccountId(id).isEmpty());
		assertEquals("<p>${body}</p>", configManager.getTemplateEmail(id, "template_" + uid).getValue());
		Files.delete(Paths.get(logo));
	}

	@Test
	public void templatesWebhooksAndCertificates() {
		long id = accountManager.add(account).getId();
		MailTemplate template = new MailTemplate();
		template.setAccountId(id);
		template.setName("Modelo");
		templateManager.post(template);
		template.setTemplate("<p>${body}</p>");
		templateManager.put(template);
		assertEquals("<p>${body}</p>", templateManager.getByAccountId(id).get(0).getTemplate());
		templateManager.delete(template);
		assertNull(templateManager.get(template.getId()));

		AccountWebhook webhook = new AccountWebhook();
		webhook.setUrl("http://127.0.0.1/hook/" + uid);
		webhook.setNotificationType(NotificationType.DELIVERED);
		webhook.setAccount(account);
		webhookManager.add(webhook);
		assertEquals(NotificationType.DELIVERED, webhookManager.get(webhook.getId()).getNotificationType());
		// The webhook is fetched back through the account id before delete, which checks that it
		// was linked to this account.
		webhookManager.delete(webhookManager.getByAccount(id).get(0));
		assertTrue(webhookManager.getByAccount(id).isEmpty());

		SmimeCertificate certificate = new SmimeCertificate();
		certificate.setCertificate(new byte[] { 1, 2, 3 });
		certificate.setPassphrase("segredo");
		smimeManager.add(certificate);
		certificate.setPassphrase("outro");
		smimeManager.update(certificate);
		assertEquals("outro", smimeManager.get(certificate.getId()).getPassphrase());
		// Reading the column directly shows the passphrase is not stored as the plain text, while
		// the manager returns it readable.
		assertNotEquals("outro", new JdbcTemplate(dataSource).queryForObject(
				"select passphrase from smimecertificate where id = ?", String.class, certificate.getId()));
		assertTrue(smimeManager.list().stream().anyMatch(c -> c.getId().equals(certificate.getId())));
		// Unlike templates, a deleted certificate makes get throw NoResultException.
		smimeManager.delete(certificate.getId());
		try {
			smimeManager.get(certificate.getId());
			fail();
		} catch (NoResultException expected) {
		}
	}

	@Test
	public void auditAdviceRecordsTheLoggedMember() {
		Member member = new Member();
		member.setName("Auditor " + uid);
		member.setEmail("a" + uid + "@exemplo.test");
		member.setAccount(accountManager.add(account));
		memberManager.add(member);
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.addHeader("User-Agent", "agente-teste");
		request.setRemoteAddr("10.0.0.9");
		AuditAdvice advice = new AuditAdvice(request, auditManager, memberManager);
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(member, null, member.getAuthorities()));
		try {
			advice.auditingAccessToPageUpdateMember(new Audit() {
				public String value() {
					return "Editar membro " + uid + " ";
				}

				public Class<? extends Annotation> annotationType() {
					return Audit.class;
				}
			}, member.getId());
		} finally {
			// Clearing in finally keeps the logged member from leaking into later tests on the
			// same thread.
			SecurityContextHolder.clearContext();
		}

		List<Auditing> rows = auditManager.getByAction("Editar membro " + uid + " " + member.getEmail());
		assertEquals(1, rows.size());
		Auditing row = auditManager.get(rows.get(0).getId());
		assertEquals(member.getEmail(), row.getEmail());
		assertEquals("agente-teste", row.getUserAgent());
		assertEquals("10.0.0.9", row.getIp());
		auditManager.delete(row);
		assertNull(auditManager.get(row.getId()));
	}
}

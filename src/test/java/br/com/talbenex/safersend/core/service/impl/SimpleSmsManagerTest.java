/*
 * Exercises the SMS manager as a logged-in member. login creates one account and member the first
 * time it runs, then puts that member into the Spring Security context before each test; logout
 * clears it after. Messages are first persisted through SmsMessageManager and then sent, and the
 * resulting SaferMessage is looked up by the id "SMS" followed by the SMS id. Tracking is added
 * through MessageManager and checked both through the message status and through a JPQL query over
 * the message's trackings.
 */
package br.com.talbenex.safersend.core.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SmsMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.SmsManager;
import br.com.talbenex.safersend.core.service.SmsMessageManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.ChannelType;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;
import br.com.talbenex.safersend.core.type.SmsMessageStatus;
import br.com.zenvia.client.response.CallbackMtRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class SimpleSmsManagerTest extends AbstractContextTest {

	@Autowired private SmsManager smsManager;
	@Autowired private SmsMessageManager smsMessageManager;
	@Autowired private MessageManager messageManager;
	@Autowired private AccountManager accountManager;
	@Autowired private MemberManager memberManager;
	@PersistenceContext private EntityManager entityManager;

	/**
	 * Static, so the member outlives the per-test instances JUnit creates and is persisted only
	 * once per class load.
	 */
	private static Member member;

	@Before
	public void login() {
		if (member == null) {
			// The nanoTime suffix here and the random email below give each run distinct names.
			Account account = accountManager.add(new Account("Sms " + System.nanoTime(), "01000000", "Rua Um", 1L,
					"Sao Paulo", "SP", null, AccountStatus.ACTIVE));
			member = new Member();
			member.setEmail("sms-" + UUID.randomUUID() + "@example.com");
			member.setAccount(account);
			memberManager.add(member);
		}
		// The member itself is the principal, with no credentials, so the manager can find the
		// sender from the context.
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(member, null, member.getAuthorities()));
	}

	@After
	public void logout() {
		// Clearing keeps the login from leaking into later tests on the same thread.
		SecurityContextHolder.clearContext();
	}

	private SmsMessage sms(String text, String number) {
		SmsMessage sms = new SmsMessage();
		sms.setMessage(text);
		sms.setMobileNumber(number);
		sms.setSenderName("Talbenex");
		// Returns what add returns, which carries the id the tests build the message key from.
		return smsMessageManager.add(sms);
	}

	private boolean stored(SmsMessage sms) {
		try {
			return messageManager.get("SMS" + sms.getId()) != null;
		} catch (NoResultException e) {
			return false;
		}
	}

	@Test
	public void sendStoresRequestMessageOfMember() throws Exception {
		SmsMessage sms = sms("Seu codigo 1234", "5511987654321");
		assertEquals(SmsMessageStatus.Ok, smsManager.send(sms));
		SaferMessage saved = messageManager.get("SMS" + sms.getId());
		assertEquals(ChannelType.SMS, saved.getChannelType());
		assertEquals(MessageStatus.REQUEST, saved.getStatus());
		assertEquals("5511987654321", saved.getRecipient());
		// The account link is read with a native query on the account_id column; the driver's
		// numeric type may vary, so the result goes through Number.
		assertEquals(member.getAccount().getId(), ((Number) entityManager
				.createNativeQuery("select account_id from SaferMessage where id = ?1")
				.setParameter(1, saved.getId()).getSingleResult()).longValue());
	}

	@Test
	public void sendWithoutMemberAnswersUnknownError() throws Exception {
		// Cleared before the SMS is even created, so both add and send run without a member.
		SecurityContextHolder.clearContext();
		SmsMessage sms = sms("Oi", "5511987654321");
		assertEquals(SmsMessageStatus.UNKNOWNERROR, smsManager.send(sms));
		assertTrue(!stored(sms));
		// A null message gets EMPTYMESSAGECONTENT, a status distinct from the missing-member case.
		assertEquals(SmsMessageStatus.EMPTYMESSAGECONTENT, smsManager.send(null));
	}

	@Test
	public void addSmsTrackingRecordsTrackingsAndStatus() throws Exception {
		SmsMessage sms = sms("Rastreio", "5511987654321");
		assertEquals(SmsMessageStatus.Ok, smsManager.send(sms));
		String id = "SMS" + sms.getId();

		// Each call re-reads the message, so it sees the status left by the previous tracking.
		messageManager.addSmsTracking(messageManager.get(id), MessageStatus.REQUEST, null);
		messageManager.addSmsTracking(messageManager.get(id), MessageStatus.DELIVERED, null);
		// REQUEST followed by DELIVERED moves the status to DELIVERED, matching the transitions
		// checked in MessageStatusTest.
		assertEquals(MessageStatus.DELIVERED, messageManager.get(id).getStatus());
		messageManager.addSmsTracking(messageManager.get(id), MessageStatus.BOUNCE,
				new CallbackMtRequest("04", "140", "Mobile number not covered"));
		assertEquals(MessageStatus.BOUNCE, messageManager.get(id).getStatus());

		Map<NotificationType, Tracking> byType = new HashMap<>();
		// The fetch join loads each tracking's bounce in the same query, so its fields are read
		// without further loads.
		for (Tracking t : entityManager.createQuery("select t from SaferMessage m join m.trackings t "
				+ "left join fetch t.bounce where m.id = :id", Tracking.class).setParameter("id", id).getResultList()) {
			byType.put(t.getNotificationType(), t);
		}
		// Keying by notification type means three entries prove three trackings with distinct
		// types.
		assertEquals(3, byType.size());
		assertTrue(byType.get(NotificationType.DELIVERED).getDelivery() != null);
		assertEquals("Mobile number not covered", byType.get(NotificationType.BOUNCE).getBounce().getBounceType());
		assertEquals("140", byType.get(NotificationType.BOUNCE).getBounce().getBouncedRecipients().iterator().next()
				.getDiagnosticCode());
	}
}

/*
 * Stores an account with one member, registers a customer on it and saves a message tied to both,
 * then serializes the message as read back with HibernateAwareObjectMapper and
 * CustomNamingStrategy and checks its keys. It then uses the stored message's toString and
 * hashCode, and checks that the serialized account includes its member.
 */
package br.com.talbenex.safersend.web.mapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.type.AccountStatus;

/** JSON do front web: mensagem lida do banco (rastreamentos preguicosos, cliente), conta com membro, nomes capitalizados, data formatada. */
public class HibernateAwareObjectMapperTest extends AbstractContextTest {

	@Autowired private AccountManager accountManager;
	@Autowired private CustomerManager customerManager;
	@Autowired private MemberManager memberManager;
	@Autowired private MessageManager messageManager;

	@Test
	public void writesStoredMessageAndAccountWithTheirParts() throws Exception {
		// The nanoTime suffix makes each name, code, e-mail and subject distinct, so lookups by
		// code or id find only the rows this run created.
		String uid = Long.toString(System.nanoTime());
		Account account = accountManager.add(new Account("Conta " + uid, "01000000", "Rua A", 1L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
		Member member = new Member();
		member.setEmail("membro-" + uid + "@exemplo.test");
		member.setAccount(account);
		memberManager.add(member);
		// como a fila de e-mail: o cliente e registrado na conta e a mensagem guardada com ele
		Customer customer = new Customer();
		customer.setCode("cliente-" + uid);
		// The customer is stored through the account's id; the message below gets the customer as
		// read back by its code, not this local object.
		accountManager.addCustomer(account.getId(), customer);
		SaferMessage message = new SaferMessage("de@exemplo.test", "para@exemplo.test", "Assunto " + uid,
				new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("02/01/2026 03:04:05"));
		message.setId("msg-" + uid);
		message.setAccount(account);
		message.setCustomer(customerManager.getByCode("cliente-" + uid));
		messageManager.add(message);

		// The keys read below are capitalized (Subject, Customer, Code), which the naming strategy
		// has to produce.
		ObjectMapper mapper = new HibernateAwareObjectMapper();
		mapper.setPropertyNamingStrategy(new CustomNamingStrategy());
		// Serializes the message as returned by the manager, not the object built above, then
		// parses it back into a tree so single keys can be checked.
		JsonNode json = mapper.readTree(mapper.writeValueAsString(messageManager.get("msg-" + uid)));

		assertEquals("Assunto " + uid, json.get("Subject").asText());
		assertEquals("02/01/2026 03:04:05", json.get("Mailing").asText());
		assertEquals("cliente-" + uid, json.get("Customer").get("Code").asText());
		// No body was set on this message, so the key must be absent: the mapper must drop the
		// property or leave out nulls rather than write a null value.
		assertFalse(json.has("BodyHtml"));
		// lida fora da sessao: toString e hashCode nao tocam os rastreamentos nem a conta
		SaferMessage stored = messageManager.get("msg-" + uid);
		assertTrue(stored.toString().contains("Assunto " + uid));
		// Adding to a HashSet calls hashCode, and contains then compares the same instance.
		assertTrue(new HashSet<>(Arrays.asList(stored)).contains(stored));
		// The account is serialized as read again by id, and its JSON must contain the member's
		// e-mail.
		assertTrue(mapper.writeValueAsString(accountManager.get(account.getId())).contains("membro-" + uid + "@exemplo.test"));
	}
}

/*
 * Seeds, once per run, seven messages on two customers of one account plus one message on a second
 * account, several with delivery, open, bounce or complaint trackings and user agents. The tests
 * then check the numbers and ids each query returns for the window 10/03 to 12/03/2020. Results
 * are turned into short strings or id lists so whole lists compare at once. Lists whose order the
 * assertions do not fix are sorted first.
 */
package br.com.talbenex.safersend.core.service.impl;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Customer;
import br.com.talbenex.safersend.core.domain.DeviceInfo;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.domain.UserAgent;
import br.com.talbenex.safersend.core.dto.MessageByStatusDto;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.CustomerManager;
import br.com.talbenex.safersend.core.service.DeviceManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.ReportManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.NotificationType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Statistics and searches (MessageManager, ReportManager, DeviceManager) over messages and trackings
 * of a fresh account; a second account and messages outside 10..12/03/2020 must never show up.
 */
public class MessageQueriesTest extends AbstractContextTest {

	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * A random prefix marks this run's ids and addresses; mine() relies on it to drop other rows.
	 */
	private static final String TAG = "cons" + UUID.randomUUID().toString().substring(0, 8);

	/**
	 * Static fields keep the seeded data across test methods, since each method gets a new
	 * instance.
	 */
	private static Long accountId;
	private static String customer1 = TAG + "c1", customer2 = TAG + "c2";
	private static SaferMessage request, delivered, opened, bounced, complained, dropped, outOfRange, otherAccount;
	private static Date start, end;

	@Autowired
	private MessageManager messageManager;
	@Autowired
	private ReportManager reportManager;
	@Autowired
	private DeviceManager deviceManager;
	@Autowired
	private AccountManager accountManager;
	@Autowired
	private CustomerManager customerManager;

	@Before
	public void store() throws Exception {
		// Seeds only before the first test.
		if (accountId != null) {
			return;
		}
		start = date("2020-03-10 00:00");
		// end is 12/03 00:00, yet open codes and device counts below include trackings from 12/03,
		// so those queries cover that whole day.
		end = date("2020-03-12 00:00");
		Account account = newAccount();
		accountId = account.getId();
		accountManager.addCustomer(accountId, code(customer1));
		accountManager.addCustomer(accountId, code(customer2));
		// Customers are read back by code so the messages point to the stored entities.
		Customer c1 = customerManager.getByCode(customer1), c2 = customerManager.getByCode(customer2);

		request = message(account, c1, "2020-03-10 08:00", MessageStatus.REQUEST, "r1");
		delivered = message(account, c1, "2020-03-10 09:00", MessageStatus.DELIVERED, "r2",
				tracking(NotificationType.DELIVERED, "2020-03-10 09:05", null));
		dropped = message(account, c2, "2020-03-10 10:00", MessageStatus.DROPPED, "r3");
		// Four opens: two on 11/03, one on 12/03 and one on 25/03, which is past the window.
		opened = message(account, c2, "2020-03-11 08:00", MessageStatus.OPEN, "r4",
				tracking(NotificationType.OPEN, "2020-03-11 09:00", agent("Windows", "Chrome", "Browser")),
				tracking(NotificationType.OPEN, "2020-03-11 10:00", agent("Linux", "Firefox", "Browser")),
				tracking(NotificationType.OPEN, "2020-03-12 09:00", agent("Windows", "Chrome", "Browser")),
				tracking(NotificationType.OPEN, "2020-03-25 09:00", agent("iOS", "Safari", "Mobile Browser")));
		bounced = message(account, c1, "2020-03-11 09:00", MessageStatus.BOUNCE, "r5",
				tracking(NotificationType.BOUNCE, "2020-03-11 09:01", null));
		complained = message(account, c2, "2020-03-11 10:00", MessageStatus.COMPLAINT, "r6",
				tracking(NotificationType.COMPLAINT, "2020-03-11 11:00", null));
		// Same customer as r1 but dated 20/03, outside the window.
		outOfRange = message(account, c1, "2020-03-20 08:00", MessageStatus.DELIVERED, "r7");
		// Another account, inside the window, with an open tracking; account-scoped queries must
		// leave it out.
		otherAccount = message(newAccount(), null, "2020-03-10 09:30", MessageStatus.DELIVERED, "r8",
				tracking(NotificationType.OPEN, "2020-03-11 09:00", agent("Android", "Chrome Mobile", "Mobile Browser")));
	}

	@Test
	public void countsAndStatisticsPerDayAndStatus() {
		// Six of the account's seven messages fall in the window; r7 is the one outside it.
		assertEquals(Long.valueOf(6), messageManager.count(accountId, null, start, end));
		// customer1 has r1, r2, r5 and r7; r7 is outside the window, which leaves 3.
		assertEquals(Long.valueOf(3), messageManager.count(accountId, customer1, start, end));
		// Without dates all seven count, but r8 of the other account still does not.
		assertEquals(Long.valueOf(7), messageManager.count(accountId, null, null, null));
		// The count is 2 though only r2 has DELIVERED status; the delivered statistics below place
		// the second one on 11/03.
		assertEquals(Long.valueOf(2), messageManager.countDelivered(accountId, null, start, end));
		assertEquals(Long.valueOf(1), messageManager.countByStatus(accountId, customer2, start, end, MessageStatus.OPEN));

		// The count for 10/03 is 2 though three messages are dated that day, so not every message
		// counts as a request here.
		assertEquals(asList("2020-03-10 REQUEST 2", "2020-03-11 REQUEST 3"),
				rows(messageManager.getRequestStatisticsData(start, end, accountId, null)));
		// One row per day and status, sorted because the query order is not asserted.
		assertEquals(asList("2020-03-10 DELIVERED 1", "2020-03-10 DROPPED 1", "2020-03-10 REQUEST 1",
				"2020-03-11 BOUNCE 1", "2020-03-11 COMPLAINT 1", "2020-03-11 OPEN 1"),
				rows(messageManager.getMessageStatisticsData(start, end, accountId, null)).stream().sorted()
						.collect(Collectors.toList()));
		assertEquals(asList("2020-03-10 DELIVERED 1", "2020-03-11 DELIVERED 1"),
				rows(messageManager.getDeliveredStatisticsData(start, end, accountId, null)));
		// One row per day with opens, newest first, each carrying the message id. The 25/03 row
		// shows that the message date picks the rows, not the tracking date. The two opens on
		// 11/03 give a quantity of 1.
		assertEquals(asList("2020-03-25 OPEN 1 " + opened.getId(), "2020-03-12 OPEN 1 " + opened.getId(),
				"2020-03-11 OPEN 1 " + opened.getId()), rows(messageManager.getOpenStatisticsData(start, end, accountId, null)));
		assertEquals(asList("2020-03-11 BOUNCE 1"), rows(messageManager.getBounceStatisticsData(start, end, accountId, null)));
		assertEquals(asList("2020-03-11 COMPLAINT 1"), rows(messageManager.getComplaintStatisticsData(start, end, accountId, null)));
		assertEquals(asList("2020-03-10 DROPPED 1"), rows(messageManager.getDroppedStatisticsData(start, end, accountId, null)));
		// dropped belongs to customer2, so filtering by customer1 empties the list.
		assertEquals(asList(), rows(messageManager.getDroppedStatisticsData(start, end, accountId, customer1)));
	}

	@Test
	public void searchesPagesAndCodes() {
		// With no date filter and newest first: r7 (20/03), then r6 (11/03 10:00), then r5 (11/03
		// 09:00).
		assertEquals(ids(outOfRange, complained, bounced), ids(messageManager.listPagination(0, 3, accountId, null)));
		// The first argument is an offset: customer1 has r7, r5, r2 and r1, newest first, so
		// skipping 3 leaves r1.
		assertEquals(ids(request), ids(messageManager.listPagination(3, 10, accountId, customer1)));
		assertEquals(ids(delivered), ids(messageManager.listPagination(0, 10, "r2", start, end, "DELIVERED", customer1,
				null, null, accountId, null)));
		// Within the window only r2 has DELIVERED status, so the count is 1.
		assertEquals(Long.valueOf(1), messageManager.countPagination("r", start, end, "DELIVERED", null, null, null, accountId, null));
		assertEquals(Long.valueOf(7), messageManager.countPagination(null, null, null, null, null, null, null, accountId, null));
		// Every message carries shipment "Lote", so this filter keeps all seven.
		assertEquals(Long.valueOf(7), messageManager.countPagination(null, null, null, null, null, "Lote", null, accountId, null));

		// The result includes the REQUEST and DROPPED messages as well as the bounce and the
		// complaint; it is sorted because the order is not asserted.
		assertEquals(codes(request, dropped, bounced, complained),
				messageManager.getCodeOfBouncedMessagesByDate(start, end, accountId).stream().sorted().collect(Collectors.toList()));
		// One code per open tracking in the window: three of opened's four, leaving out the one on
		// 25/03.
		assertEquals(codes(opened, opened, opened), messageManager.getCodeOfOpenMessagesByDate(start, end, accountId));
		assertEquals(asList(bounced.getRecipient(), complained.getRecipient()),
				messageManager.getRecipients(start, end, accountId).stream().sorted().collect(Collectors.toList()));

		// Offset 1 with 2 rows: newest first the list is r6, r5, r4, so skipping one gives r5 and
		// r4.
		List<SaferMessage> page = messageManager.searchMessagesToReport(start, end, null, null, accountId, null, 1, 2);
		assertEquals(asList(bounced.getRecipient(), opened.getRecipient()),
				page.stream().map(SaferMessage::getRecipient).collect(Collectors.toList()));
		assertEquals(MessageStatus.BOUNCE, page.get(0).getStatus());
		assertEquals(Long.valueOf(6), messageManager.countMessagesToReport(start, end, null, null, accountId, null));
		// The customer code is matched after trimming and ignoring case: customer1 in upper case
		// with a trailing space still finds its 3 messages.
		assertEquals(Long.valueOf(3), messageManager.countMessagesToReport(start, end, null, null, accountId, customer1.toUpperCase() + " "));
	}

	@Test
	public void reportsAndDevices() throws Exception {
		// This query is not scoped by account, so mine() keeps only this run's messages. r8
		// (09:30) comes before r2 (09:00), newest first.
		assertEquals(ids(otherAccount, delivered), ids(mine(reportManager.getMessagesByStatus(start, end, MessageStatus.DELIVERED))));
		// Part of an address is enough to find r5.
		assertEquals(ids(bounced), ids(reportManager.getMessagesByRecipient(start, end, "r5." + TAG)));

		List<String> devices = deviceManager.getDevicesInfo(accountId, start, end).stream()
				.map(d -> d.getSo_count() + " " + d.getSo() + " " + d.getBrowser_count() + " " + d.getBrowser() + " "
						+ d.getDevice_count() + " " + d.getDevice())
				.collect(Collectors.toList());
		// Counts come from opened's three trackings in the window: Windows and Chrome twice, Linux
		// and Firefox once, and Browser three times. Each row pairs the n-th value of every
		// column, and -1 fills a column that has no n-th value. Neither Android (other account)
		// nor iOS (25/03) appears.
		assertEquals(asList("2 Windows 2 Chrome 3 Browser", "1 Linux 1 Firefox -1 -1"), devices);
		// A window with no trackings gives an empty list, not null.
		assertEquals(new ArrayList<DeviceInfo>(), deviceManager.getDevicesInfo(accountId, date("2020-04-01 00:00"), date("2020-04-02 00:00")));
	}

	private Account newAccount() {
		return accountManager.add(new Account("Conta Consultas", "01000000", "Rua A", 1L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
	}

	private SaferMessage message(Account account, Customer customer, String mailing, MessageStatus status,
			String recipient, Tracking... trackings) throws Exception {
		// Id, sender and recipient all carry TAG, so rows from other runs never match.
		SaferMessage message = new SaferMessage(TAG + "@sender.test", recipient + "." + TAG + "@example.com", "Assunto " + recipient, date(mailing));
		message.setId(TAG + "-" + recipient);
		message.setAccount(account);
		message.setCustomer(customer);
		message.setStatus(status);
		message.setShipment("Lote");
		// Trackings are attached before update so they are stored with the message.
		for (Tracking tracking : trackings) {
			message.addTracking(tracking);
		}
		messageManager.update(message);
		return message;
	}

	private static Tracking tracking(NotificationType type, String when, UserAgent agent) throws Exception {
		// The agent may be null for trackings that don't feed the device counts.
		Tracking tracking = new Tracking(date(when), null, "127.0.0.1", agent);
		tracking.setNotificationType(type);
		return tracking;
	}

	private static UserAgent agent(String os, String browser, String type) {
		UserAgent agent = new UserAgent();
		agent.setOsFamily(os);
		agent.setUaFamily(browser);
		// osFamily, uaFamily and typeName show up as the so, browser and device columns of
		// DeviceInfo.
		agent.setTypeName(type);
		return agent;
	}

	private static Customer code(String code) {
		Customer customer = new Customer();
		customer.setCode(code);
		return customer;
	}

	private static Date date(String text) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
	}

	private static List<String> rows(List<MessageByStatusDto> rows) {
		// Each row reads "day status quantity", with the message id added only when the row
		// carries one, as open statistics rows do.
		return rows.stream().map(r -> DAY.format(r.getNotificationDate()) + " " + r.getStatus() + " " + r.getQuantity()
				+ (r.getSaferMessageId() != null ? " " + r.getSaferMessageId() : "")).collect(Collectors.toList());
	}

	private static List<String> ids(SaferMessage... messages) {
		return ids(asList(messages));
	}

	private static List<String> ids(List<SaferMessage> messages) {
		return messages.stream().map(SaferMessage::getId).collect(Collectors.toList());
	}

	private static List<SaferMessage> mine(List<SaferMessage> messages) {
		// Drops messages of other runs that share the database.
		return messages.stream().filter(m -> m.getId().startsWith(TAG)).collect(Collectors.toList());
	}

	private static List<String> codes(SaferMessage... messages) {
		// Sorted so code lists compare whatever order the query returns; repeated codes are kept.
		return asList(messages).stream().map(SaferMessage::getTraceabilityCode).sorted().collect(Collectors.toList());
	}
}

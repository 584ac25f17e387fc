/*
 * Openings are recorded with MessageManager.addOpeningTracking and then checked directly, with SQL
 * against the database and with RabbitTemplate against the queues. Before each test the report and
 * webhook listener containers are stopped and both queues drained, so every message read later was
 * produced by that test; the containers restart afterwards. Location is filled in later by the
 * location queue's consumer, so tests that read continent, country or city wait in
 * trackingsWhenLocated. One account and sending member are created on the first setUp and reused
 * by every test.
 */
package br.com.talbenex.safersend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.persistence.NoResultException;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.Member;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.SaferMessageContent;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.MemberManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.service.StampProducer;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MemberStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;

/**
 * Aberturas (addOpeningTracking, imagens do carimbo) e a sua geolocalizacao pela fila de localizacao.
 * As filas de aviso e de webhook sao lidas aqui mesmo: os seus consumidores ficam parados durante cada teste.
 */
public class OpeningTrackingTest extends AbstractContextTest {

	/**
	 * Expected to be recognised as Firefox on Windows.
	 */
	private static final String FIREFOX = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.0";
	/**
	 * Expected to be recognised as Chrome.
	 */
	private static final String CHROME = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.85 Safari/537.36";
	/**
	 * The left join keeps trackings with no agent row, and ordering by id makes index 0 the
	 * earliest recorded opening.
	 */
	private static final String TRACKINGS = "select t.*, a.uaname, a.osfamily from tracking t left join useragent a on a.id = t.agent_id where t.safermessage_id = ? order by t.id";

	/**
	 * Static because JUnit builds a new instance for each test; null until the first setUp fills
	 * it.
	 */
	private static Account account;
	private static String sender;

	@Autowired private MessageManager messageManager;
	@Autowired private AccountManager accountManager;
	@Autowired private MemberManager memberManager;
	@Autowired private StampProducer stampProducer;
	@Autowired private DataSource dataSource;
	@Autowired private RabbitTemplate amqpNotificationReportTemplate;
	@Autowired private RabbitTemplate amqpWebhookTemplate;
	@Autowired private SimpleMessageListenerContainer notificationReportContainer;
	@Autowired private SimpleMessageListenerContainer webhookContainer;
	@Value("${queue.notification.report}") private String reportQueue;
	@Value("${queue.webhook}") private String webhookQueue;

	private JdbcTemplate jdbc;

	@Before
	public void setUp() {
		jdbc = new JdbcTemplate(dataSource);
		if (account == null) {
			account = accountManager.add(new Account("Abertura Teste", "01001000", "Rua A", 1L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
			Member member = new Member();
			member.setName("Remetente");
			member.setEmail("remetente-" + UUID.randomUUID() + "@exemplo.com.br");
			member.setStatus(MemberStatus.ACTIVE);
			member.setEnableEmailNotification(true);
			member.setAccount(account);
			memberManager.add(member);
			sender = member.getEmail();
		}
		// The containers stop before draining so their consumers cannot take messages the test
		// means to read.
		notificationReportContainer.stop();
		webhookContainer.stop();
		// Repeats until one pass finds both queues empty; because of ||, the webhook queue is read
		// only once the report queue returns null.
		while (amqpNotificationReportTemplate.receive(reportQueue) != null || amqpWebhookTemplate.receive(webhookQueue) != null) {
			// filas vazias antes de cada teste
		}
	}

	@After
	public void restartListeners() {
		// Runs even when the test fails, so later tests get their consumers back.
		notificationReportContainer.start();
		webhookContainer.start();
	}

	private SaferMessage storedMessage() {
		SaferMessage message = new SaferMessage(sender, "destino@exemplo.com.br", "Contrato", new Date());
		message.setId(UUID.randomUUID().toString());
		message.setAccount(account);
		message.setStatus(MessageStatus.REQUEST);
		message.setContent(new SaferMessageContent("Subject: Contrato\r\n\r\nOla"));
		messageManager.add(message);
		return message;
	}

	/**
	 * Polls up to 100 times, 200 ms apart, until at least located rows have a non-null city; an
	 * empty city counts as located.
	 */
	private List<Map<String, Object>> trackingsWhenLocated(String messageId, int located) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			List<Map<String, Object>> rows = jdbc.queryForList(TRACKINGS, messageId);
			if (rows.stream().filter(r -> r.get("city") != null).count() >= located) {
				return rows;
			}
			Thread.sleep(200);
		}
		// fail throws, so the null return is never reached.
		fail("localizacao nao registrada");
		return null;
	}

	/**
	 * Expects two openings by different browsers and addresses. The first is stamped, notified and
	 * located in São Paulo; the second is located in Lisbon and gets no stamp of its own.
	 */
	@Test
	public void firstOpeningIsStampedLocatedAndNotified() throws Exception {
		SaferMessage message = storedMessage();

		// The first opening draws the date and serial number onto the stamp image and returns its
		// PNG bytes.
		byte[] first = messageManager.addOpeningTracking(message.getTraceabilityCode(), FIREFOX, "200.147.10.20", new HashMap<>());
		byte[] again = messageManager.addOpeningTracking(message.getTraceabilityCode(), CHROME, "193.136.1.2", new HashMap<>());

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(first));
		BufferedImage blank = ImageIO.read(new File("src/main/resources/safersend/images/stamp.png"));
		assertEquals(250, image.getWidth());
		// data (linha 45) e numero de serie (linha 76, branco sobre a faixa) desenhados sobre a imagem em branco
		assertFalse(Arrays.equals(blank.getRGB(0, 32, 250, 16, null, 0, 250), image.getRGB(0, 32, 250, 16, null, 0, 250)));
		assertFalse(Arrays.equals(blank.getRGB(0, 63, 250, 16, null, 0, 250), image.getRGB(0, 63, 250, 16, null, 0, 250)));
		// The repeat opening returns the first opening's image byte for byte rather than a new
		// stamp.
		assertArrayEquals(first, again);

		// Status is stored as the enum ordinal.
		assertEquals(Integer.valueOf(MessageStatus.OPEN.ordinal()),
				jdbc.queryForObject("select status from safermessage where id = ?", Integer.class, message.getId()));
		List<Map<String, Object>> rows = trackingsWhenLocated(message.getId(), 2);
		assertEquals(2, rows.size());
		Map<String, Object> opened = rows.get(0);
		assertEquals("Firefox", opened.get("uaname"));
		assertEquals("Windows", opened.get("osfamily"));
		assertEquals("Chrome", rows.get(1).get("uaname"));
		assertEquals("América do Sul", opened.get("continent"));
		assertEquals("Brasil", opened.get("country"));
		assertEquals("São Paulo", opened.get("city"));
		assertEquals("Lisbon", rows.get(1).get("city"));
		assertNotNull(opened.get("timestamptracking_id"));
		assertNull(rows.get(1).get("timestamptracking_id"));
		// The image kept in timestamptracking is the same one returned to the first caller.
		assertArrayEquals(first, jdbc.queryForObject("select timestampimage from timestamptracking where id = ?", byte[].class, opened.get("timestamptracking_id")));

		Tracking notice = (Tracking) amqpNotificationReportTemplate.receiveAndConvert(reportQueue);
		assertEquals("200.147.10.20", notice.getRemoteAddress());
		assertEquals(message.getId(), notice.getMail().getMessageId());
		// Only the first opening produces a notice; the report queue is empty after it.
		assertNull(amqpNotificationReportTemplate.receive(reportQueue));
		// Both openings reach the webhook queue, in the order they were recorded.
		assertEquals("200.147.10.20", ((Tracking) amqpWebhookTemplate.receiveAndConvert(webhookQueue)).getRemoteAddress());
		assertEquals("193.136.1.2", ((Tracking) amqpWebhookTemplate.receiveAndConvert(webhookQueue)).getRemoteAddress());
	}

	/**
	 * Expects an address the location data does not know to leave continent, country and city null
	 * on its tracking.
	 */
	@Test
	public void addressOutsideTheDatabaseLeavesTheTrackingAsItWas() throws Exception {
		SaferMessage message = storedMessage();
		messageManager.addOpeningTracking(message.getTraceabilityCode(), FIREFOX, "10.20.30.40", new HashMap<>());
		messageManager.addOpeningTracking(message.getTraceabilityCode(), FIREFOX, "177.0.1.1", new HashMap<>());

		// a fila de localizacao e consumida em ordem: localizada a segunda, a primeira ja passou
		List<Map<String, Object>> rows = trackingsWhenLocated(message.getId(), 1);
		assertEquals("Rio de Janeiro", rows.get(1).get("city"));
		assertNull(rows.get(0).get("continent"));
		assertNull(rows.get(0).get("country"));
		assertNull(rows.get(0).get("city"));
	}

	/**
	 * Expects an address known only to its country to be stored with an empty city, which
	 * trackingsWhenLocated counts as located because it checks only for null.
	 */
	@Test
	public void addressKnownOnlyToItsCountryKeepsContinentAndCountry() throws Exception {
		SaferMessage message = storedMessage();
		messageManager.addOpeningTracking(message.getTraceabilityCode(), FIREFOX, "189.0.1.1", new HashMap<>());

		Map<String, Object> opened = trackingsWhenLocated(message.getId(), 1).get(0);
		assertEquals("América do Sul", opened.get("continent"));
		assertEquals("Brasil", opened.get("country"));
		assertEquals("", opened.get("city"));
	}

	/**
	 * The three-argument overload is checked at once, without waiting, so the tracking row and its
	 * agent must already be written when the call returns.
	 */
	@Test
	public void threeArgumentFormRecordsTheOpening() throws Exception {
		SaferMessage message = storedMessage();
		messageManager.addOpeningTracking(message.getTraceabilityCode(), CHROME, "177.0.1.2");

		assertEquals(Integer.valueOf(MessageStatus.OPEN.ordinal()),
				jdbc.queryForObject("select status from safermessage where id = ?", Integer.class, message.getId()));
		List<Map<String, Object>> rows = jdbc.queryForList(TRACKINGS, message.getId());
		assertEquals(1, rows.size());
		assertEquals("177.0.1.2", rows.get(0).get("remoteaddress"));
		assertEquals("Chrome", rows.get(0).get("uaname"));
	}

	/**
	 * Expects a code that no stored message has to raise NoResultException and to leave neither a
	 * tracking nor a webhook message.
	 */
	@Test
	public void unknownCodeThrowsAndRecordsNothing() throws Exception {
		// A unique user agent lets the count below match only rows this call could have written.
		String userAgent = "Desconhecido/" + UUID.randomUUID();
		try {
			messageManager.addOpeningTracking("00" + UUID.randomUUID().toString().replace("-", ""), userAgent, "200.147.1.1", new HashMap<>());
			fail("codigo desconhecido aceito");
		} catch (NoResultException expected) {
			// esperado
		}
		// count(*)::int casts the count to int for the Integer mapping.
		assertEquals(Integer.valueOf(0), jdbc.queryForObject("select count(*)::int from tracking where useragent = ?", Integer.class, userAgent));
		assertNull(amqpWebhookTemplate.receive(webhookQueue));
	}
}

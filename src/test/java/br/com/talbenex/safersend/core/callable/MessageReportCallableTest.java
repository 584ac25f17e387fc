/*
 * Seeds five messages for a new account once, then drives the report callable taken from the
 * Spring context with a fixed date window, a product filter and a page size of two. The first test
 * decrypts the written .enc file with the same key scheme and compares the CSV text and the
 * reported size. The second uses a status filter that matches nothing and expects no file at all.
 */
package br.com.talbenex.safersend.core.callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.ReportRequest;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.ReportStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

/**
 * The CSV report of a fresh account's messages, page by page, encrypted into <fileName>.enc.
 */
public class MessageReportCallableTest extends AbstractContextTest {

	/**
	 * A random suffix keeps this run's sender, recipients and message ids apart from rows other
	 * runs leave in the same database.
	 */
	private static final String TAG = "rel" + UUID.randomUUID().toString().substring(0, 8);
	private static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	/**
	 * Static so the data seeded by store survives across test methods, since JUnit builds a new
	 * instance for each one.
	 */
	private static Long accountId;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ApplicationContext context;
	@Autowired
	private MessageManager messageManager;
	@Autowired
	private AccountManager accountManager;
	/**
	 * The passphrase the report encryption uses; decrypt derives the AES key from it.
	 */
	@Value("${key.safersend.file}")
	private String key;

	@Before
	public void store() throws Exception {
		// Seeds only before the first test; later tests reuse the stored account and messages.
		if (accountId != null) {
			return;
		}
		Account account = accountManager.add(new Account("Conta Relatorio", "01000000", "Rua B", 2L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
		accountId = account.getId();
		// Only r1, r2 and r3 fit the window and product set in call: r4 has another shipment and
		// r5 lies after 05/05.
		message(account, "2020-05-04 08:00", MessageStatus.DELIVERED, "Lote A", "r1");
		message(account, "2020-05-05 09:00", MessageStatus.OPEN, "Lote A", "r2");
		message(account, "2020-05-05 10:30", MessageStatus.BOUNCE, "lote a", "r3");
		message(account, "2020-05-05 11:00", MessageStatus.DELIVERED, "Outro", "r4");
		message(account, "2020-05-09 08:00", MessageStatus.DELIVERED, "Lote A", "r5");
	}

	@Test
	public void writesEncryptedCsvOfMatchingMessagesPageByPage() throws Exception {
		String fileName = new File(folder.getRoot(), "relatorio").getPath();
		ReportRequest request = call(fileName, null);

		String csv = decrypt(new File(fileName + ".enc"));
		String sender = TAG + "@sender.test", suffix = "." + TAG + "@example.com";
		// Rows come newest first. The r3 row shows that " LOTE A" matched "lote a", so the product
		// filter ignores case and the leading space. The rows dated 05/05 show that an end of
		// 05/05 00:00 still takes in that whole day. With a page size of two, the three rows span
		// two pages.
		assertEquals("shipment,sender,recipient,messageIndex,subject,mailing,status\r\n"
				+ "lote a," + sender + ",r3" + suffix + ",3,Assunto r3,05/05/2020 10:30,Devolvido (Bounce)\r\n"
				+ "Lote A," + sender + ",r2" + suffix + ",2,Assunto r2,05/05/2020 09:00,Aberto\r\n"
				+ "Lote A," + sender + ",r1" + suffix + ",1,Assunto r1,04/05/2020 08:00,Entregue\r\n", csv);
		// Only the encrypted file is left; the plain CSV must not remain in the folder.
		assertFalse(new File(fileName + ".csv").exists());
		// The size is the byte count of the decrypted UTF-8 text, held as a string.
		assertEquals(String.valueOf(csv.getBytes(StandardCharsets.UTF_8).length), request.getSize());
		assertEquals(ReportStatus.CONCLUDED, request.getStatus());
	}

	@Test
	public void noMatchingMessageWritesNoFile() throws Exception {
		String fileName = new File(folder.getRoot(), "vazio").getPath();
		ReportRequest request = call(fileName, MessageStatus.COMPLAINT);

		// The folder is empty, so neither a .csv nor an .enc file was created.
		assertEquals(Arrays.asList(), Arrays.asList(folder.getRoot().list()));
		assertEquals("0", request.getSize());
		assertEquals(ReportStatus.CONCLUDED, request.getStatus());
	}

	private ReportRequest call(String fileName, MessageStatus status) throws Exception {
		// Every filter setter is called before call(), including those set to null.
		MessageReportCallable callable = context.getBean(MessageReportCallable.class);
		callable.setStart(DATE.parse("2020-05-04 00:00"));
		callable.setEnd(DATE.parse("2020-05-05 00:00"));
		// With a null status the first test gets every status. The second test passes COMPLAINT,
		// which no seeded message has.
		callable.setStatus(status);
		callable.setProduct(" LOTE A");
		callable.setAccountId(accountId);
		// With a null customer code, the first test still reports messages that have no customer
		// set.
		callable.setCustomerCode(null);
		callable.setFileName(fileName);
		callable.setReportPageSize(2);
		callable.setReportRequest(new ReportRequest());
		return callable.call();
	}

	private void message(Account account, String mailing, MessageStatus status, String shipment, String recipient) throws Exception {
		SaferMessage message = new SaferMessage(TAG + "@sender.test", recipient + "." + TAG + "@example.com", "Assunto " + recipient, DATE.parse(mailing));
		message.setId(TAG + "-" + recipient);
		message.setAccount(account);
		message.setStatus(status);
		message.setShipment(shipment);
		// Drops the leading letter, so "r3" gives messageIndex "3", the value expected in the CSV
		// column.
		message.setMessageIndex(recipient.substring(1));
		messageManager.add(message);
	}

	/** FileEncrypt's format: salt (16 bytes), IV (16 bytes), AES/CBC/PKCS5Padding with a PBKDF2WithHmacSHA1 key. */
	private String decrypt(File file) throws Exception {
		byte[] data = Files.readAllBytes(file.toPath());
		byte[] salt = Arrays.copyOfRange(data, 0, 16);
		// 65536 iterations and a 128-bit length give an AES-128 key; these must match the settings
		// used when encrypting.
		byte[] aesKey = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
				.generateSecret(new PBEKeySpec(key.toCharArray(), salt, 65536, 128)).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Bytes 16 to 31 hold the IV.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Arrays.copyOfRange(data, 16, 32)));
		// The ciphertext runs from offset 32 to the end; doFinal also removes the PKCS5 padding.
		return new String(cipher.doFinal(data, 32, data.length - 32), StandardCharsets.UTF_8);
	}
}

/*
 * Each test backdates report records of a fresh account, puts a file or a non-empty directory at
 * each report's path, runs purgeReports once and checks which files and records remain. cleanUp
 * removes whatever a test leaves behind. The locked case shows that a record stays when its file
 * cannot be removed.
 */
package br.com.talbenex.safersend.core.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.talbenex.safersend.AbstractContextTest;
import br.com.talbenex.safersend.core.domain.Account;
import br.com.talbenex.safersend.core.domain.ReportRequest;
import br.com.talbenex.safersend.core.service.AccountManager;
import br.com.talbenex.safersend.core.service.ConfigManager;
import br.com.talbenex.safersend.core.service.ReportRequestManager;
import br.com.talbenex.safersend.core.type.AccountStatus;
import br.com.talbenex.safersend.core.type.ConfigKeyType;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.FileSystemUtils;

/**
 * Purge of old reports: the .enc file under uri.safersend.file and then the record; the retention
 * comes from the latest saved PURGE setting, 180 days without one.
 */
public class PurgeReportTest extends AbstractContextTest {

	@Autowired
	private PurgeReport purgeReport;
	@Autowired
	private ReportRequestManager reportRequestManager;
	@Autowired
	private ConfigManager configManager;
	@Autowired
	private AccountManager accountManager;
	@Autowired
	private DataSource dataSource;
	@Value("${uri.safersend.file}")
	private String uri;

	private Account account;
	/**
	 * This prefix keeps this run's file names apart in the shared directory. It is an instance
	 * field, so each test gets its own prefix.
	 */
	private final String tag = "exp" + UUID.randomUUID().toString().substring(0, 8);

	@Before
	public void createAccount() {
		account = accountManager.add(new Account("Conta Expurgo", "01000000", "Rua C", 3L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
		// The report directory must exist before report() calls createNewFile in it.
		new File(uri).mkdirs();
	}

	@After
	public void cleanUp() {
		for (ReportRequest report : reportRequestManager.listByAccount(account.getId())) {
			// deleteRecursively also removes the non-empty directory placed at a locked report's
			// path.
			FileSystemUtils.deleteRecursively(new File(uri + report.getFileName() + ".enc"));
			reportRequestManager.delete(report.getId());
		}
	}

	@Test
	public void purgesReportsOlderThanTheLatestSetting() throws Exception {
		Account other = accountManager.add(new Account("Outra Conta", "01000000", "Rua D", 4L, "Sao Paulo", "SP", null, AccountStatus.ACTIVE));
		// A setting of 400 is saved for the other account first, then 10 for this account. The
		// expectations below hold only if the 10-day value applies.
		configManager.addGeneralConfig(other.getId(), null, null, "verde", other, 400);
		configManager.addGeneralConfig(account.getId(), null, null, "azul", account, 10);
		// 11 days is past the 10-day retention, while 9 is within it.
		ReportRequest old = report("antigo", 11, true);
		ReportRequest recent = report("recente", 9, true);
		ReportRequest locked = report("preso", 11, false);

		purgeReport.purgeReports();

		assertFalse(file(old).exists());
		assertTrue(file(recent).exists());
		// The directory at the locked report's path survives, and so does its record, so a record
		// is removed only once its file is gone.
		assertTrue(file(locked).isDirectory());
		// ids() sorts, so the check does not depend on listing order.
		assertEquals(Arrays.asList(recent.getId(), locked.getId()), ids());
	}

	@Test
	public void purgesAfter180DaysWithoutSetting() throws Exception {
		// Deletes every PURGE row from config directly, so the 180-day default applies.
		new JdbcTemplate(dataSource).update("delete from config where configkey = ?", ConfigKeyType.PURGE.getValue());
		assertNull(configManager.getPurge(ConfigKeyType.PURGE.getValue()));
		// 181 and 179 days sit on either side of the 180-day default.
		ReportRequest old = report("antigo", 181, true);
		ReportRequest recent = report("recente", 179, true);

		purgeReport.purgeReports();

		assertFalse(file(old).exists());
		assertTrue(file(recent).exists());
		assertEquals(Arrays.asList(recent.getId()), ids());
	}

	/** A report created days ago with its .enc file, or with a non-empty directory in its place, which can't be deleted. */
	private ReportRequest report(String name, int days, boolean deletable) throws Exception {
		ReportRequest report = new ReportRequest();
		report.setAccount(account);
		report.setFileName(tag + name);
		report.setCreationDate(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
		if (deletable) {
			// createNewFile returns false if the path already exists, so the assertion also
			// catches a clash with an earlier file.
			assertTrue(file(report).createNewFile());
		} else {
			// mkdirs creates the report's path as a directory with a child directory inside it.
			assertTrue(new File(file(report), "conteudo").mkdirs());
		}
		return reportRequestManager.add(report);
	}

	private File file(ReportRequest report) {
		// uri is joined to the file name with no separator, so it must end with one.
		return new File(uri + report.getFileName() + ".enc");
	}

	private List<Long> ids() {
		// Lists only this account's reports, so reports of other accounts don't count.
		return reportRequestManager.listByAccount(account.getId()).stream().map(ReportRequest::getId).sorted()
				.collect(Collectors.toList());
	}
}

/*
 * Runs on a cron schedule taken from configuration. It reads the purge period in days from the
 * configuration store, falling back to 180 when none is stored. It asks the report-request manager
 * for the requests to purge for that many days. For each one it deletes the encrypted file at the
 * base path plus the file name plus ".enc", and removes the request record only if the file was
 * deleted.
 */
package br.com.talbenex.safersend.core.scheduler;

import br.com.talbenex.safersend.core.domain.Config;
import br.com.talbenex.safersend.core.domain.ReportRequest;
import br.com.talbenex.safersend.core.service.ConfigManager;
import br.com.talbenex.safersend.core.service.ReportRequestManager;
import br.com.talbenex.safersend.core.type.ConfigKeyType;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;

public class PurgeReport {

	static final Logger logger = LoggerFactory.getLogger(PurgeReport.class);

	/**
	 * The base is joined to the file name with no separator added, so a base of /data/ and a name
	 * of abc give /data/abc.enc.
	 */
	@Value("${uri.safersend.file}")
	private String uri;

	@Autowired
	private ReportRequestManager reportRequestManager;
	
	@Autowired
	private ConfigManager configManager;
	
	public PurgeReport() {
		
	}
	
	public PurgeReport(String uri, ReportRequestManager reportRequestManager) {
		this.uri = uri;
		this.reportRequestManager = reportRequestManager;
	}

	@Scheduled(cron = "${cron.scheduler.purge.report}")
	public void purgeReports() {
		logger.info("Purge Report Scheduler Started");
		
		//Get Dias da configuração
		Config config = configManager.getPurge(ConfigKeyType.PURGE.getValue());
		if(config == null) {
			//Default de 180 dias
			config = new Config();
			config.setValue(Integer.toString(180));
		}
		
		// A stored value that is not a number makes Integer.valueOf throw NumberFormatException,
		// which ends the run before any file is deleted.
		List<ReportRequest> listToPurge = reportRequestManager.listToPurge(Integer.valueOf(config.getValue()));
		
		//Apagar Relatórios
		for (ReportRequest report : listToPurge) {
			// Null entries in the returned list are skipped.
			if(report != null) {
				logger.info("Purge Report : " + uri + report.getFileName() + ".enc");
				File fileReport = new File(uri + report.getFileName() + ".enc");
				// File.delete returns false when the file is missing or cannot be removed, and in
				// that case the request record stays in the store.
				if (fileReport.delete()) {
					reportRequestManager.delete(report.getId());
				}
			}
		}
		
		logger.info("Purge Report Scheduler Stopped");
	}

}

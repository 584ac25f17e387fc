/*
 * Produces an encrypted CSV report of messages and completes a ReportRequest when run as a
 * Callable. call pages through searchMessagesToReport using the filter fields, writes each page to
 * fileName.csv, records the CSV size and CONCLUDED status on the request, then encrypts the CSV to
 * fileName.enc and deletes the plain file. The filters, customerCode, fileName and reportRequest
 * must all be set through the Lombok setters before call runs.
 */
package br.com.talbenex.safersend.core.callable;

import br.com.talbenex.safersend.core.domain.ReportRequest;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.service.MessageManager;
import br.com.talbenex.safersend.core.type.MessageStatus;
import br.com.talbenex.safersend.core.type.ReportStatus;
import br.com.talbenex.safersend.core.util.CsvListWriter;
import br.com.talbenex.safersend.core.util.FileEncrypt;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import lombok.Data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;

@Component
@Data
public class MessageReportCallable implements Callable<ReportRequest> {

	private Date start;
	private Date end;
	private MessageStatus status;
	private String product;
	private Long accountId;
	private String fileName;
	private ReportRequest reportRequest;
	@Autowired
	private MessageManager messageManager;
	@Value("${uri.safersend.file}")
	private String uri;
	@Value("${key.safersend.file}")
	private String encryptKey;
	@Value("${report.page.size}")
	private int reportPageSize;
	private String customerCode;
	
	@Override
	public ReportRequest call() throws Exception {
		
		writeSaferMessageCsv();
		// When the first page is empty no CSV is created, and File.length returns 0 for a missing
		// file.
		File report = new File(this.fileName + ".csv");
		// The size stored is the unencrypted CSV length in bytes, as a decimal string.
		reportRequest.setSize(String.valueOf(report.length()));
		reportRequest.setStatus(ReportStatus.CONCLUDED);
		encryptFile(report, this.fileName, this.encryptKey);
		return reportRequest;
	}

	private void writeSaferMessageCsv() throws Exception {

		// Row offset passed to each search; it grows by reportPageSize per page, so with a page
		// size of 500 the offsets are 0, 500, 1000 and so on until a page comes back null or
		// empty.
		int currPosition = 0;
		CsvListWriter csvWriter = null;
		try {
			List<SaferMessage> saferMessageList = messageManager.searchMessagesToReport(this.start, this.end, this.status, this.product, this.accountId,
					this.customerCode, currPosition, this.reportPageSize);
			
			if (hasItens(saferMessageList)) {
				
				String[] head = getHead();
				CellProcessor[] processors = getProcessor();

				File file = new File(this.fileName + ".csv");
				// The file and writer are created only when the first page has rows.
				csvWriter = new CsvListWriter(file, head, processors);

				// The first page is already fetched before the loop; it stops at the first null or
				// empty page, so the last query always returns nothing.
				do {
					csvWriter.writeList(saferMessageList);
					currPosition += this.reportPageSize;

					saferMessageList = messageManager.searchMessagesToReport(this.start, this.end, this.status, this.product, this.accountId,
							this.customerCode, currPosition, this.reportPageSize);

				} while (hasItens(saferMessageList));
			}
		
		} catch (Exception e) {
			// Every failure becomes a plain Exception that keeps only the original message text.
			throw new Exception("Problems to generate the csv file [ " + e.getMessage() + " ]");
		} finally {
			// Closing in finally releases the file whether or not writing a page failed.
			if (csvWriter != null) {
				csvWriter.close();
			}
		}
	}

	private String[] getHead() {

		// These seven headers line up by position with the seven processors of getProcessor;
		// changing one array needs the same change in the other.
		return new String[] { "shipment", "sender", "recipient", "messageIndex", "subject", "mailing", "status" };

	}

	private CellProcessor[] getProcessor() {

		// Optional lets shipment, messageIndex and subject be null, NotNull rejects a null sender
		// or recipient, FmtDate formats the mailing Date, and the last processor turns the status
		// into a label.
		return new CellProcessor[] { new Optional(), new NotNull(), new NotNull(), new Optional(), new Optional(), new FmtDate("dd/MM/yyyy HH:mm"), new TranslateSaferMessageStatus() };
	}

	private boolean hasItens(List list) {

		// A null page and an empty page both mean there are no more rows.
		return list != null && !list.isEmpty();
	}

	private void encryptFile(File report, String fileName, String encryptKey) throws Exception {

		// The encrypted copy is written beside the CSV, and the CSV is deleted only after encrypt
		// returns without throwing.
		File encryptReport = new File(fileName + ".enc");
		FileEncrypt fileEncrypt = new FileEncrypt();

		fileEncrypt.encrypt(encryptKey, report, encryptReport);
		report.delete();
	}
}

/*
 * Builds a PDF receipt for one SaferMessage in memory with iText. The receipt holds a title, an
 * explanatory text, the delivery status, the envelope, the id and size, an optional timestamp
 * section, an audit trail of tracking events and a footer. createPDF calls the section builders in
 * a fixed order, and that order is the order they appear on the page. Every section reads the
 * message, content length and formatter stored by the three-argument constructor. Dates are shown
 * as UTC wall-clock times, while timestamps that delivery, bounce and complaint records already
 * hold as strings are printed unchanged.
 */
package br.com.talbenex.safersend.core.report;

import br.com.talbenex.safersend.core.domain.Bounce;
import br.com.talbenex.safersend.core.domain.Complaint;
import br.com.talbenex.safersend.core.domain.Delivery;
import br.com.talbenex.safersend.core.domain.SaferMessage;
import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.type.MessageStatus;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;

/**
 * Classe com o responsabilidade de criar o pdf do comprovante.
 */
public class ReceiptPDFBuilder extends BaseReportBuilder {
	/**
	 * Bold 18-point font, used only for the main title.
	 */
	private Font TIME_ROMAN = new Font(Font.FontFamily.TIMES_ROMAN, 18, Font.BOLD);
	/**
	 * Bold 12-point font for the section headings.
	 */
	private Font TIME_ROMAN_SMALL = new Font(Font.FontFamily.TIMES_ROMAN, 12, Font.BOLD);
	private SaferMessage saferMessage;
	/**
	 * Assigned only by the three-argument constructor; the literal 'Z' in its pattern matches the
	 * text only because every LocalDateTime it formats comes from convertToLocalDateTimeZ, which
	 * yields UTC time.
	 */
	DateTimeFormatter formatter; 
	/**
	 * Printed in decimal in the file-size cell; the builder does not compute it itself.
	 */
	private int contentLength;
	
	/**
	 * Leaves the message and formatter null, so createPDF needs an instance built with the
	 * three-argument constructor.
	 */
	public ReceiptPDFBuilder() {

	}

	public ReceiptPDFBuilder(String logoPath, SaferMessage saferMessage, int contentLength) {
		super(logoPath);
		this.saferMessage = saferMessage;
		this.contentLength = contentLength;
		// The pattern gives three millisecond digits: a time 3 h 5 min 7.25 s after midnight is
		// written in the HH:mm:ss.SSS part as 03:05:07.250.
		formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	}

	/**
	 * Returns the in-memory stream holding the PDF bytes; nothing is written anywhere else.
	 */
	public ByteArrayOutputStream createPDF() {
		Document document = new Document();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {

			// The writer is bound to the document before open(), so all content added afterwards
			// reaches baos.
			PdfWriter writer = PdfWriter.getInstance(document, baos);
			// The builder is a PdfPageEvent through its superclass, so the writer calls it back
			// while pages are produced.
			writer.setPageEvent(this);

			document.open();
		
			// Sections are added top to bottom in this call order, so reordering these calls
			// reorders the PDF.
			addMetaData(document);
			addTitlePage(document);
			addTextInfo(document);
			createTableSituacaoEntrega(document);
			createTableEnvelopeMensagem(document);
			createTableIdMensagem(document);
			createTableCarimboDeTempo(document);
			createTableTrilhaAuditoria(document);
			// The footer is drawn at a fixed position on whichever page is current at this point,
			// so it appears only on the final page.
			addFooterPage(writer,document);

		} catch (DocumentException e) {
			e.printStackTrace();
		}

		// Closing flushes the remaining PDF data into baos, so the stream is complete only after
		// this call.
		document.close();
		return baos;
	}

	private void addMetaData(Document document) {
		document.addTitle("Relatório de Envio de E-mail Registrado");
		document.addSubject("Relatório de Envio de E-mail Registrado");
		document.addAuthor("Envio Seguro");
		document.addCreator("Envio Seguro");
	}

	private void addTitlePage(Document document) throws DocumentException {
		Paragraph preface = new Paragraph();
		preface.setAlignment(Element.ALIGN_CENTER);
		Paragraph title = new Paragraph("Relatório de Envio de E-mail Registrado", TIME_ROMAN);
		title.setAlignment(Element.ALIGN_CENTER);
		preface.add(title);
		document.add(preface);
	}

	/**
	 * Puts one small spacer before a fixed 10-point bold text that lists what the receipt proves.
	 */
	private void addTextInfo(Document document) throws DocumentException {
		Paragraph preface = new Paragraph();
		creteEmptyLine(preface, 1);
		preface.add(new Paragraph("Este documento comprova a sua transação via mensagem de e-mail registrado. "
				+ "Ele contém: \n" + "(1) A data e a hora oficial da postagem. \n"
				+ "(2) Uma evidência de que sua mensagem foi enviada e para quem ela se destina. \n"
				+ "(3) Uma evidência de que sua mensagem foi entregue a seus destinatários ou a agentes eletro\u0301nicos autorizados \n"
				+ "(4) Comprovação do conteúdo de sua mensagem original e de todos seus anexos", new Font(Font.FontFamily.TIMES_ROMAN, 10, Font.BOLD)));
		document.add(preface);
	}

	/**
	 * Writes the footer straight onto the page's direct content through a ColumnText, outside the
	 * normal document flow, so it does not push the other content.
	 */
	private void addFooterPage(PdfWriter writer,Document document) {
		PdfContentByte cb = writer.getDirectContent();
		float x = document.leftMargin() - 1; // move it out a bit
		float y = document.bottom(); // y stays the same
		ColumnText ct = new ColumnText(cb);
		// The box spans from 50 points below to 40 points above the bottom margin line and is 500
		// points wide; with bottom() at 36 the text area runs from -14 up to 76.
		ct.setSimpleColumn(new Rectangle(x, y + 40, x + 500, y - 50));
		ct.addElement(new Paragraph("Recomendamos que você guarde uma cópia eletrônica deste documento e de todos seus anexos para consultas futuras. As informações apresentadas nesse documento são reproduções fiéis das informações existentes no e-mail e de todos os anexos importantes para a comprovação da integridade e autenticidade destas, além da segurança referente ao processo de envio."
				+ "Os elementos em seu estado original estão armazenados por período de tempo acordado e podem ser resgatados com o objetivo de permitir "
				+ " a comprovação da integridade e autenticidade do e-mail enviado.", new Font(Font.FontFamily.TIMES_ROMAN, 8, Font.NORMAL)));
		try {
			// go() lays the text into the box; a single call draws only what fits inside that
			// rectangle.
			ct.go();
		} catch (DocumentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Appends the given number of spacer paragraphs, each a single space in a 2-point font, giving
	 * a small vertical gap; zero adds nothing.
	 */
	private void creteEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" ", new Font(Font.FontFamily.TIMES_ROMAN, 2)));
		}
	}
	
	/**
	 * Builds the one-row status table for the recipient, with the delivery and opening times taken
	 * from the message's trackings.
	 */
	private void createTableSituacaoEntrega(Document document) throws DocumentException {

		Paragraph paragraph = new Paragraph();
		creteEmptyLine(paragraph, 2);	
		paragraph.add(new Paragraph("Situação da entrega", TIME_ROMAN_SMALL));
		creteEmptyLine(paragraph, 1);
		document.add(paragraph);
		String horaEntrega = "";
		String horaAbertura = "";
		
		// Each matching tracking overwrites the previous value, so when several trackings share an
		// event the one visited last decides the time shown; events other than Delivered and Open
		// are ignored here.
		for (Tracking tracking : saferMessage.getTrackings()) {
			switch (tracking.getNotificationType().getEvent()) {
			case "Delivered": {
				// A delivery record's own timestamp string is used as is; only without it is
				// notificationDate converted and formatted.
				if(tracking.getDelivery() != null && tracking.getDelivery().getTimestamp() != null) {
					horaEntrega = tracking.getDelivery().getTimestamp();
				}else {
					horaEntrega = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
				}
				break;		
			}
			case "Open": {			
				// The message's OPEN timestamp tracking wins over the tracking's own date; if both
				// are null the opening time stays empty.
				if(saferMessage.getTimeStampTracking(MessageStatus.OPEN) != null) {
					horaAbertura = convertToLocalDateTimeZ(saferMessage.getTimeStampTracking(MessageStatus.OPEN).getTimeTracking()).format(formatter);	
				}else if(tracking.getNotificationDate() != null) {
					horaAbertura = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
				}
				break;
			}
			}
		}

		// Four columns with relative widths 2:1:2:2, so the status column gets one seventh of the
		// full table width and each other column two sevenths.
		PdfPTable table = new PdfPTable(4);
		float[] columnWidths = { 2f, 1f, 2f, 2f };
		table.setWidths(columnWidths);
		
		PdfPCell c1 = new PdfPCell(new Phrase("Endereço"));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Situação"));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Hora da entrega"));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Hora da abertura"));
		c1.setHorizontalAlignment(Element.ALIGN_CENTER);
		table.addCell(c1);

		// The default cell settings made here apply only to the following addCell(String) calls;
		// the header cells above carry their own alignment.
		table.setWidthPercentage(100);
		table.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
		table.getDefaultCell().setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(saferMessage.getRecipient());		
		table.addCell(translateStatus(saferMessage.getStatus()));		
		table.addCell(horaEntrega);		
		table.addCell(horaAbertura);		
		document.add(table);
	}

	/**
	 * Adds the sender, recipient, subject and mailing date as label/value rows, with labels
	 * right-aligned in a column one fifth of the width (1:4).
	 */
	private void createTableEnvelopeMensagem(Document document) throws DocumentException {
		Paragraph paragraph = new Paragraph();
		creteEmptyLine(paragraph, 2);	
		paragraph.add(new Paragraph("Envelope da mensagem", TIME_ROMAN_SMALL));
		creteEmptyLine(paragraph, 1);
		document.add(paragraph);

		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		
		float[] columnWidths = { 1f, 4f };
		table.setWidths(columnWidths);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		PdfPCell c1 = new PdfPCell(new Phrase("DE"));
		c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(saferMessage.getSender()));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("PARA"));
		c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(saferMessage.getRecipient()));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("ASSUNTO"));
		c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(saferMessage.getSubject()));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("DATA"));
		c1.setHorizontalAlignment(Element.ALIGN_RIGHT);
		table.addCell(c1);
		// The mailing date is converted to UTC and formatted like the other dates.
		c1 = new PdfPCell(new Phrase(convertToLocalDateTimeZ(saferMessage.getMailing()).format(formatter)));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		document.add(table);
	}
	
	/**
	 * Adds a two-row table without a heading: the labels, then the message id and the content
	 * length, with the id column four times as wide.
	 */
	private void createTableIdMensagem(Document document) throws DocumentException {
		Paragraph paragraph = new Paragraph();
		creteEmptyLine(paragraph, 1);
		document.add(paragraph);
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		float[] columnWidths = { 4f, 1f };
		table.setWidths(columnWidths);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		PdfPCell c1 = new PdfPCell(new Phrase("ID da Mensagem"));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase("Tamanho do arquivo"));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(saferMessage.getId()));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		c1 = new PdfPCell(new Phrase(new Integer(contentLength).toString()));
		c1.setHorizontalAlignment(Element.ALIGN_LEFT);
		table.addCell(c1);
		document.add(table);
	}
	
	/**
	 * The whole section, heading included, is left out unless the message status is OPEN and an
	 * OPEN timestamp tracking exists.
	 */
	private void createTableCarimboDeTempo(Document document) throws DocumentException {
		if (saferMessage.getStatus() == MessageStatus.OPEN &&
			saferMessage.getTimeStampTracking(MessageStatus.OPEN) != null) {
			
			Paragraph paragraph = new Paragraph();
			creteEmptyLine(paragraph, 2);	
			paragraph.add(new Paragraph("Carimbo de tempo", TIME_ROMAN_SMALL));
			creteEmptyLine(paragraph, 1);
			document.add(paragraph);
			PdfPTable table = new PdfPTable(2);
			table.setWidthPercentage(100);
			float[] columnWidths = { 1f, 1f };
			table.setWidths(columnWidths);
			table.setHorizontalAlignment(Element.ALIGN_LEFT);
			PdfPCell c1 = new PdfPCell(new Phrase("Número Serial"));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(c1);
			c1 = new PdfPCell(new Phrase("Data"));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(c1);
			// The serial number is shown through its toString form.
			c1 = new PdfPCell(new Phrase(saferMessage.getTimeStampTracking(MessageStatus.OPEN).getSerialNumber().toString()));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(c1);
			c1 = new PdfPCell(new Phrase(convertToLocalDateTimeZ(saferMessage.getTimeStampTracking(MessageStatus.OPEN).getTimeTracking()).format(formatter)));
			c1.setHorizontalAlignment(Element.ALIGN_LEFT);
			table.addCell(c1);
			document.add(table);
		}
	}
	
	/**
	 * Builds the audit trail: each kept tracking gives a row of two cells, a label of the form
	 * [EVENT] - timestamp and a description of the event's record.
	 */
	private void createTableTrilhaAuditoria(Document document) throws DocumentException {
		Paragraph paragraph = new Paragraph();
		creteEmptyLine(paragraph, 2);	
		paragraph.add(new Paragraph("Trilha de Auditoria da Entrega", TIME_ROMAN_SMALL));
		creteEmptyLine(paragraph, 1);
		document.add(paragraph);
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100);
		float[] columnWidths = { 1f, 4f };
		table.setWidths(columnWidths);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);
		
		Set<Tracking> tracks = saferMessage.getTrackings();
		// lastTimestamp holds the time of the last row written; a tracking whose timestamp equals
		// it is skipped, so only back-to-back duplicates merge, even across event types.
		String lastTimestamp = "";
		String timestamp = "";		
		// Trackings without a notificationDate, and events other than Delivered, Bounce, Complaint
		// and Open, add no row.
		for (Tracking tracking : tracks) {
			switch (tracking.getNotificationType().getEvent()) {
			case "Delivered": {
				if (tracking.getNotificationDate() != null) {
					if (tracking.getDelivery() != null && tracking.getDelivery().getTimestamp() != null) {
						timestamp = tracking.getDelivery().getTimestamp();
					}else {
						timestamp = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
					}
					if (!timestamp.equals(lastTimestamp) && tracking.getNotificationDate() != null) {
						// The event name is upper-cased, so Delivered becomes [DELIVERED] -
						// followed by the timestamp.
						PdfPCell c1 = new PdfPCell(new Phrase(
								"[" + tracking.getNotificationType().getEvent().toUpperCase() + "] - " + timestamp));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						// Without a delivery record the description cell is empty, which keeps two
						// cells per row.
						c1 = new PdfPCell(new Phrase(tracking.getDelivery() != null ? descDelivery(tracking.getDelivery()) : ""));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						// Two Delivered trackings with the same delivery timestamp that are
						// visited one after another therefore give a single row.
						lastTimestamp = timestamp;
					}
				}
				
				break;

			}
			case "Bounce": {
				if (tracking.getNotificationDate() != null) {
					// Bounce follows the Delivered rule: the record's own timestamp string first,
					// else the formatted notificationDate.
					if(tracking.getBounce() != null && tracking.getBounce().getTimestamp() != null) {
						timestamp = tracking.getBounce().getTimestamp();
					}else {
						timestamp = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
					}					
					if (!timestamp.equals(lastTimestamp) && tracking.getNotificationDate() != null) {
						PdfPCell c1 = new PdfPCell(new Phrase(
								"[" + tracking.getNotificationType().getEvent().toUpperCase() + "] - " + timestamp));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						c1 = new PdfPCell(new Phrase(tracking.getBounce() != null ? descBounce(tracking.getBounce()) : ""));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						lastTimestamp = timestamp;
					}
				}
				break;
			}
			case "Complaint": {
				if (tracking.getNotificationDate() != null) {
					// Complaint follows the same timestamp and duplicate rule, using its complaint
					// record.
					if (tracking.getComplaint() != null && tracking.getComplaint().getTimestamp() != null) {
						timestamp = tracking.getComplaint().getTimestamp();
					}else {
						timestamp = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
					}					
					if (!timestamp.equals(lastTimestamp) && tracking.getNotificationDate() != null) {
						PdfPCell c1 = new PdfPCell(new Phrase(
								"[" + tracking.getNotificationType().getEvent().toUpperCase() + "] - " + timestamp));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						c1 = new PdfPCell(new Phrase(tracking.getComplaint() != null ? descComplaint(tracking.getComplaint()) : ""));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						lastTimestamp = timestamp;
					}
				}
				break;
			}
			case "Open": {
				if (tracking.getNotificationDate() != null) {
					// When the message has an OPEN timestamp tracking, its time replaces each Open
					// tracking's date, so every Open row gets the same time and consecutive Open
					// trackings collapse into one row.
					if (saferMessage.getTimeStampTracking(MessageStatus.OPEN) != null) {
						timestamp = convertToLocalDateTimeZ(saferMessage.getTimeStampTracking(MessageStatus.OPEN).getTimeTracking()).format(formatter);
					}else {
						timestamp = convertToLocalDateTimeZ(tracking.getNotificationDate()).format(formatter);
					}					
					if (!timestamp.equals(lastTimestamp)) {
						PdfPCell c1 = new PdfPCell(new Phrase(
								"[" + tracking.getNotificationType().getEvent().toUpperCase() + "] - " + timestamp));
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);					
						// The description prefers the timestamp tracking's request data, then the
						// tracking's user agent, and is otherwise an empty cell.
						if(saferMessage.getTimeStampTracking(MessageStatus.OPEN) != null) {
							c1 = new PdfPCell(new Phrase(new String(saferMessage.getTimeStampTracking(MessageStatus.OPEN).getRequestData())));
						}else if(tracking.getUserAgent() != null) {
							c1 = new PdfPCell(new Phrase(new String(tracking.getUserAgent())));
						}else {
							c1 = new PdfPCell(new Phrase(""));
						}	
						c1.setHorizontalAlignment(Element.ALIGN_LEFT);
						table.addCell(c1);
						lastTimestamp = timestamp;
					}
				}
				break;
			}
			}

		}
		// The table is added even when no tracking produced a row.
		document.add(table);

	}
	
	/**
	 * Builds a comma-separated key:value summary of the delivery record; through string
	 * concatenation, null fields appear as the text null.
	 */
	private String descDelivery(Delivery delivery) {
		return "id:"+ delivery.getId() +
				",timestamp:"+ delivery.getTimestamp() +
				",processingTimeMillis:"+ delivery.getProcessingTimeMillis() +
				",recipients:"+ delivery.getRecipients() +
				",smtpResponse:"+ delivery.getSmtpResponse() +
				",reportingMTA:"+ delivery.getReportingMTA() ;
	}
	
	/**
	 * Builds the same kind of summary for a bounce record.
	 */
	private String descBounce(Bounce bounce) {
		return "id:"+ bounce.getId() +
				",bounceType:"+ bounce.getBounceType() +
				",bounceSubType:"+ bounce.getBounceSubType() +
				",bouncedRecipients"+ bounce.getBouncedRecipients() +
				",timestamp:"+ bounce.getTimestamp() +
				",feedbackId:"+ bounce.getFeedbackId() +
				",reportingMTA:"+ bounce.getReportingMTA() +
				",enable:"+ bounce.getEnable();
	}
	
	/**
	 * Builds the same kind of summary for a complaint record.
	 */
	private String descComplaint(Complaint complaint) {
		return "id:"+ complaint.getId() +				
				",complainedRecipients:"+ complaint.getComplainedRecipients() +
				",timestamp:"+ complaint.getTimestamp() +
				",feedbackId:"+ complaint.getFeedbackId() +				
				",enable:"+ complaint.getEnable();
	}
	
	/**
	 * Maps each status to its Portuguese label; a constant not listed falls back to its enum name,
	 * and a null status throws NullPointerException at the switch.
	 */
	private String translateStatus(MessageStatus status) {
		switch (status) {
		case PROCESSED:
			return "PROCESSADO";
		case DROPPED:
			return "REJEITADO";
		case DELIVERED:
			return "ENTREGUE";
		case COMPLAINT:
			return "PROBLEMA";
		case BOUNCE:
			return "DEVOLVIDO";
		case OPEN:
			return "ABERTO";
		case REQUEST:
			return "ENVIADO";
		}
		return status.name();
	}
	
	/**
	 * Returns the UTC wall-clock time of the date; the system-zone ZonedDateTime converts back to
	 * the same instant, so the server zone does not change the result, and a date 2 hours after
	 * midnight UTC gives 02:00.
	 */
	private LocalDateTime convertToLocalDateTimeZ(Date date) {
        Instant instant = Instant.ofEpochMilli(date.getTime());
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(instant, ZoneId.systemDefault());
        return LocalDateTime.ofInstant(zonedDateTime.toInstant(),
                ZoneId.of("Z"));
    }

}

package br.com.talbenex.safersend.core.report;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.ExceptionConverter;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfPageEventHelper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.IOException;

/**
 * Base dos relatórios em PDF: desenha o logotipo na margem superior de cada página.
 */
public class BaseReportBuilder extends PdfPageEventHelper {

	/** Caminho do logotipo no classpath; null para páginas sem logotipo. */
	private String logoPath;

	public BaseReportBuilder() {
	}

	public BaseReportBuilder(String logoPath) {
		this.logoPath = logoPath;
	}

	@Override
	public void onEndPage(PdfWriter writer, Document document) {
		if (logoPath == null) {
			return;
		}
		try {
			// A leading slash makes logoPath absolute on the classpath; without one it resolves
			// against this class's package.
			Image logo = Image.getInstance(getClass().getResource(logoPath));
			// Fits the logo in the top margin, left-aligned with the text.
			logo.scaleToFit(document.right() - document.left(), document.topMargin() - 6);
			// The logo starts 3 points above the top of the text and is at most topMargin - 6
			// high. Example: with topMargin 36, it is at most 30 high and spans top+3 to top+33,
			// inside the margin.
			logo.setAbsolutePosition(document.left(), document.top() + 3);
			writer.getDirectContent().addImage(logo);
		} catch (DocumentException | IOException e) {
			throw new ExceptionConverter(e);
		}
	}
}

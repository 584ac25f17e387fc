package br.com.talbenex.safersend.core.service.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;

public class SimpleCipherManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void protectsFileWithUserAndOwnerPasswords() throws Exception {
		File plain = folder.newFile("plain.pdf");
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(plain));
		document.open();
		document.add(new Paragraph("Relatorio"));
		document.close();
		String protectedPath = new File(folder.getRoot(), "protected.pdf").getPath();

		new SimpleCipherManager().encryptPdf(plain.getPath(), protectedPath, "usuario", "dono");

		try {
			new PdfReader(protectedPath);
			fail("PDF abriu sem senha");
		} catch (BadPasswordException expected) {
		}
		assertFalse(new PdfReader(protectedPath, "usuario".getBytes()).isOpenedWithFullPermissions());
		assertTrue(new PdfReader(protectedPath, "dono".getBytes()).isOpenedWithFullPermissions());
	}
}

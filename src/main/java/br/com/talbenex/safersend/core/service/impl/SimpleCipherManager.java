/*
 * Writes an AES-128 encrypted copy of a PDF that comes either as bytes or as a file path, with
 * separate user and owner passwords. Both public entry points open a PdfReader and hand it to
 * encrypt, which sets the encryption and then closes the stamper and the reader.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.service.CipherManager;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;

/**
 * Protege PDFs com senha (AES de 128 bits); o usuário só pode imprimir.
 */
@Service
public class SimpleCipherManager implements CipherManager {

	@Override
	public void encryptPdf(byte[] content, OutputStream output, String userPassword, String ownerPassword)
			throws IOException, DocumentException {
		encrypt(new PdfReader(content), output, userPassword, ownerPassword);
	}

	@Override
	public void encryptPdf(String path, String outputPath, String userPassword, String ownerPassword)
			throws IOException, DocumentException {
		// The file stream is closed here whether encrypt succeeds or throws.
		try (OutputStream output = new FileOutputStream(outputPath)) {
			encrypt(new PdfReader(path), output, userPassword, ownerPassword);
		}
	}

	private void encrypt(PdfReader reader, OutputStream output, String userPassword, String ownerPassword)
			throws IOException, DocumentException {
		PdfStamper stamper = new PdfStamper(reader, output);
		// PDF readers take the passwords as Latin-1 bytes.
		stamper.setEncryption(userPassword.getBytes(StandardCharsets.ISO_8859_1),
				ownerPassword.getBytes(StandardCharsets.ISO_8859_1), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		// Closing the stamper writes the encrypted document to output; the reader is closed only
		// after that, because the stamper still reads the source from it while writing.
		stamper.close();
		reader.close();
	}
}

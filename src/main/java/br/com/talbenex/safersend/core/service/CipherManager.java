/*
 * Contract for password-protecting a PDF with separate user and owner passwords, either from bytes
 * into a stream or from one file path to another.
 */
package br.com.talbenex.safersend.core.service;

import com.itextpdf.text.DocumentException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 *         Defines contract for CipherManager
 */
public interface CipherManager {

	void encryptPdf(byte[] content, OutputStream output, String userPassword, String ownerPassword)
			throws IOException, DocumentException;

	void encryptPdf(String path, String outputPath, String userPassword, String ownerPassword)
			throws IOException, DocumentException;
}

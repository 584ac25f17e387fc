/*
 * Contract that generates a QR code, and that records the validation of a code together with an
 * email address, returning a SaferMessage.
 */
package br.com.talbenex.safersend.core.service;

import br.com.talbenex.safersend.core.domain.QRCode;
import br.com.talbenex.safersend.core.domain.SaferMessage;

/**
 * 
 *         Defines contract for QRCodeManager
 */
public interface QRCodeManager {
	
	public QRCode generateQRCode();
	
	public SaferMessage recordValidate(String code, String email);
}

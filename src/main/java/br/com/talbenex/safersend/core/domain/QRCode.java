/*
 * Pairs a QR code string with an InputStream. Lombok's @Data generates the getters, setters,
 * equals, hashCode and toString.
 */
package br.com.talbenex.safersend.core.domain;

import java.io.InputStream;

import lombok.Data;

@Data
public class QRCode {

    private InputStream fileQrCode;
    
    private String qrCode;
    
}

/*
 * Declares no fields or methods, so its instances carry no data.
 */
package br.com.talbenex.safersend.core.domain;

public class AmazonSESEmailRequest {
	
}

package br.com.talbenex.safersend.core.type;

/**
 * Enum with a single constant and no fields or methods.
 */
public enum SmsGatewayType {

	ZENVIA;
}

package br.com.talbenex.safersend.core.type;

/**
 * Plain enum of four account states with no attached values or behavior.
 */
public enum AccountStatus {
	ACTIVE, INACTIVE, CANCELED, EXCLUDED
}

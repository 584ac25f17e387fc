package br.com.talbenex.safersend.core.type;

/**
 * Plain enum of three member states with no fields or methods.
 */
public enum MemberStatus {
	REGISTERED, ACTIVE, INACTIVE;
}

package br.com.talbenex.safersend.core.type;

/**
 * Three roles named with the ROLE_ prefix, each carrying a Portuguese display label returned by
 * getValue.
 */
public enum MemberAuthority {
	
	ROLE_ADMIN("Administrador"), ROLE_OPERATOR("Operador"), ROLE_USER("Usuario");
	
	private String value;
	
	private MemberAuthority(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
}

/*
 * Maps four configuration entries to the lowercase string keys that getValue returns.
 */
package br.com.talbenex.safersend.core.type;

public enum ConfigKeyType {
	
	LOGO_KEY("logo_key"), LINK_RENOVATION_KEY("link_renovation_key"), COLOR_THEME("color_theme_key"), PURGE("purge");
	
	private String value;
	
	private ConfigKeyType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
}

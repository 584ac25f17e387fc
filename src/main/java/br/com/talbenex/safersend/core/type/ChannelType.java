package br.com.talbenex.safersend.core.type;

/**
 * Message channels, each holding an integer key from 0 to 3 and a display string, which getKey and
 * getValue return unchanged.
 */
public enum ChannelType {
	
	EMAIL(0, "Email"), SMS(1, "Sms"), MESSENGER(2, "Messenger"), WHATSAPP(3, "Whatsapp");
	
	private int channelTypeKey;
	private String value;
	
	private ChannelType(int channelTypeKey, String value) {
		
		this.channelTypeKey = channelTypeKey;
		this.value = value;
	
	}
	
	public int getKey() {
		return this.channelTypeKey;
	}
	
	public String getValue() {
		return this.value;
	}
}

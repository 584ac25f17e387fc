package br.com.talbenex.safersend.core.type;

/**
 * The same eleven constants and codes 0 to 10 as MessageStatus, with matching event names except
 * for PROCESSED. It has no transition logic; getValue and getEvent only return the stored pair.
 */
public enum NotificationType {
	PROCESSED(0, "Processed") , 
	DROPPED(1, "Dropped"), 	
	DELIVERED(2, "Delivered"), 
	COMPLAINT(3, "Complaint") , 
	BOUNCE(4, "Bounce"), 	
	OPEN(5, "Open"), 
	CLICK(6, "Click"), 
	SPAM_REPORT(7, "SpamReport"),
	UNSUBSCRIBE(8, "Unsubscribe"), 
	REQUEST(9, "Request"),
	READ(10, "Read");
	
	private int value;
	private String event;

	private NotificationType(int value, String event) {
		this.value = value;
		this.event = event;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getEvent() {
		return event;
	}
}

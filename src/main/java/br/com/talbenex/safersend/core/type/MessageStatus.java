package br.com.talbenex.safersend.core.type;

/**
 * Message states, each with a numeric code and an event name, plus a small state machine in
 * sendEvent. By default sendEvent ignores the event and keeps the current state; only REQUEST,
 * DELIVERED and COMPLAINT override it. REQUEST moves on Delivered, Complaint, Bounce, Open or
 * Dropped; DELIVERED moves on Complaint, Bounce or Open; COMPLAINT moves back to Delivered or on
 * to Open. Unknown events keep the current state, and a null event throws NullPointerException in
 * the switch.
 */
public enum MessageStatus {
	PROCESSED(0, "Message sent") , 
	DROPPED(1, "Dropped"), 
	
	DELIVERED(2, "Delivered") {

		@Override
		public MessageStatus sendEvent(String event) {
			switch (event) {
			case "Complaint":
				return COMPLAINT;
			case "Bounce":
				return BOUNCE;
			case "Open":
				return OPEN;
			default:
				return this;
			}
		}
	} , COMPLAINT(3, "Complaint") {

		@Override
		public MessageStatus sendEvent(String event) {
			switch (event) {
			case "Delivered":
				return DELIVERED;
			case "Open":
				return OPEN;
			default:
				return this;
			}
		}
	},
	
	BOUNCE(4, "Bounce"), 	
	OPEN(5, "Open"), 
	CLICK(6, "Click"), 
	
	SPAM_REPORT(7, "SpamReport"),
	UNSUBSCRIBE(8, "Unsubscribe"), 
	
	REQUEST(9, "Request") {

		@Override
		public MessageStatus sendEvent(String event) {
			switch (event) {
			case "Delivered":
				return DELIVERED;
			case "Complaint":
				return COMPLAINT;
			case "Bounce":
				return BOUNCE;
			case "Open":
				return OPEN;
			case "Dropped":
				return DROPPED;
			default:
				return this;
			}
		}
	},
	READ(10, "Read");

	private int value;
	private String event;

	private MessageStatus(int value, String event) {
		this.value = value;
		this.event = event;
	}
	
	public int getValue() {
		return value;
	}
	
	public String getEvent() {
		return event;
	}
	
	public MessageStatus sendEvent(String event) {
		return this;
	}
}

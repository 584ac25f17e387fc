/*
 * Checks the transitions of MessageStatus.sendEvent, feeding it the event each NotificationType
 * maps to. REQUEST moves to every outcome, DELIVERED and COMPLAINT move on only to the listed
 * states, and the events shown last leave the status unchanged. A final test checks that parsing
 * the value of a scheduled SMS status gives REQUEST.
 */
package br.com.talbenex.safersend.core.type;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageStatusTest {

	@Test
	public void requestMovesToEveryOutcome() {
		assertEquals(MessageStatus.DELIVERED, MessageStatus.REQUEST.sendEvent(NotificationType.DELIVERED.getEvent()));
		assertEquals(MessageStatus.BOUNCE, MessageStatus.REQUEST.sendEvent(NotificationType.BOUNCE.getEvent()));
		assertEquals(MessageStatus.COMPLAINT, MessageStatus.REQUEST.sendEvent(NotificationType.COMPLAINT.getEvent()));
		assertEquals(MessageStatus.OPEN, MessageStatus.REQUEST.sendEvent(NotificationType.OPEN.getEvent()));
		assertEquals(MessageStatus.DROPPED, MessageStatus.REQUEST.sendEvent(NotificationType.DROPPED.getEvent()));
	}

	@Test
	public void deliveredMovesToOpenBounceOrComplaint() {
		assertEquals(MessageStatus.OPEN, MessageStatus.DELIVERED.sendEvent(NotificationType.OPEN.getEvent()));
		assertEquals(MessageStatus.BOUNCE, MessageStatus.DELIVERED.sendEvent(NotificationType.BOUNCE.getEvent()));
		assertEquals(MessageStatus.COMPLAINT, MessageStatus.DELIVERED.sendEvent(NotificationType.COMPLAINT.getEvent()));
	}

	@Test
	public void complaintMovesToDeliveredOrOpen() {
		assertEquals(MessageStatus.DELIVERED, MessageStatus.COMPLAINT.sendEvent(NotificationType.DELIVERED.getEvent()));
		assertEquals(MessageStatus.OPEN, MessageStatus.COMPLAINT.sendEvent(NotificationType.OPEN.getEvent()));
	}

	@Test
	public void otherEventsLeaveTheStatus() {
		// DROPPED after delivery does not replace DELIVERED.
		assertEquals(MessageStatus.DELIVERED, MessageStatus.DELIVERED.sendEvent(NotificationType.DROPPED.getEvent()));
		// A later delivery event does not undo a bounce.
		assertEquals(MessageStatus.BOUNCE, MessageStatus.BOUNCE.sendEvent(NotificationType.DELIVERED.getEvent()));
	}

	@Test
	public void scheduledSmsIsStillARequest() {
		// Feeds the status's own value back through SmsMessageStatus.parse, which yields a
		// MessageStatus.
		assertEquals(MessageStatus.REQUEST, SmsMessageStatus.parse(SmsMessageStatus.SCHEDULED.getValue()));
	}
}

/*
 * Checks that EventFactory turns a tracking's notification type into the matching event class, and
 * returns null for a type that has no event. assertSame on getClass demands the exact class, so a
 * subclass would fail.
 */
package br.com.talbenex.safersend.core.factory;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.event.BouncedEvent;
import br.com.talbenex.safersend.core.event.ComplainedEvent;
import br.com.talbenex.safersend.core.event.DeliveredEvent;
import br.com.talbenex.safersend.core.event.DroppedEvent;
import br.com.talbenex.safersend.core.event.Event;
import br.com.talbenex.safersend.core.event.OpenedEvent;
import br.com.talbenex.safersend.core.type.NotificationType;

import org.junit.Test;

public class EventFactoryTest {

	private final EventFactory factory = new EventFactory();

	/**
	 * Only the notification type is set, so the factory must choose by that field alone.
	 */
	private Event eventOf(NotificationType type) {
		Tracking tracking = new Tracking();
		tracking.setNotificationType(type);
		return factory.getEvent(tracking);
	}

	@Test
	public void eachNotificationTypeGivesItsEvent() {
		assertSame(OpenedEvent.class, eventOf(NotificationType.OPEN).getClass());
		assertSame(DroppedEvent.class, eventOf(NotificationType.DROPPED).getClass());
		assertSame(DeliveredEvent.class, eventOf(NotificationType.DELIVERED).getClass());
		assertSame(ComplainedEvent.class, eventOf(NotificationType.COMPLAINT).getClass());
		assertSame(BouncedEvent.class, eventOf(NotificationType.BOUNCE).getClass());
	}

	@Test
	public void otherTypesGiveNoEvent() {
		// REQUEST has no event, and null is expected rather than an exception.
		assertNull(eventOf(NotificationType.REQUEST));
	}
}

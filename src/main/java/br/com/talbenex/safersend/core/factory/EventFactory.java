/*
 * Turns a Tracking into the Event subclass that matches its notification type and passes the
 * tracking to that event's constructor. Each call builds a new event, and the factory keeps no
 * state.
 */
package br.com.talbenex.safersend.core.factory;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.event.BouncedEvent;
import br.com.talbenex.safersend.core.event.ComplainedEvent;
import br.com.talbenex.safersend.core.event.DeliveredEvent;
import br.com.talbenex.safersend.core.event.DroppedEvent;
import br.com.talbenex.safersend.core.event.Event;
import br.com.talbenex.safersend.core.event.OpenedEvent;

/**
 * Classe fábrica que cria o evento correspondente ao tipo de notificação do
 * tracking (OPEN, DROPPED, DELIVERED, COMPLAINT, BOUNCE).
 */
public class EventFactory {

	public Event getEvent(Tracking tracking) {
		Event event = null;
		switch (tracking.getNotificationType()) {
		case OPEN:
			event = new OpenedEvent(tracking);
			break;
		case DROPPED:
			event = new DroppedEvent(tracking);
			break;
		case DELIVERED:
			event = new DeliveredEvent(tracking);
			break;
		case COMPLAINT:
			event = new ComplainedEvent(tracking);
			break;
		case BOUNCE:
			event = new BouncedEvent(tracking);
			break;
		}
		// Stays null when the notification type matches none of the five cases, so callers must
		// handle a null event.
		return event;
	}
}

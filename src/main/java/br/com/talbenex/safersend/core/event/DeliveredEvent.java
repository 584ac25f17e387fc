/*
 * Event that wraps one Tracking record and reports DELIVERED as its type; EventDispatcher sends it
 * to DeliveredEventHandler by matching its exact class.
 */
package br.com.talbenex.safersend.core.event;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.type.NotificationType;

public class DeliveredEvent extends AbstractEvent {

	private Tracking tracking;

	public DeliveredEvent(Tracking tracking) {
		this.tracking = tracking;
	}

	public Tracking getTracking() {
		return tracking;
	}

	@Override
	public NotificationType getNotificationType() {
		return NotificationType.DELIVERED;
	}

}

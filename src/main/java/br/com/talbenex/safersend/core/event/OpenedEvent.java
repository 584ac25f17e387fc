package br.com.talbenex.safersend.core.event;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.type.NotificationType;

public class OpenedEvent extends AbstractEvent {

	private Tracking tracking;

	public OpenedEvent(Tracking tracking) {
		this.tracking = tracking;
	}

	public Tracking getTracking() {
		return tracking;
	}

	@Override
	public NotificationType getNotificationType() {
		return NotificationType.OPEN;
	}

}

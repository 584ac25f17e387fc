/*
 * Base event class whose getType returns the concrete runtime class of the event, cast to an Event
 * subtype.
 */
package br.com.talbenex.safersend.core.event;

public abstract class AbstractEvent implements Event {

	@SuppressWarnings("unchecked")
	public Class<? extends Event> getType() {
		return (Class<? extends Event>) getClass();
	}

}

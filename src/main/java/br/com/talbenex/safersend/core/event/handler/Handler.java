/*
 * Callback for one Event subtype, fixed by the type parameter.
 */
package br.com.talbenex.safersend.core.event.handler;

import br.com.talbenex.safersend.core.event.Event;

public interface Handler<E extends Event> {
	void onEvent(E event);
}

/*
 * Routes tracking records to a handler for each event type. After injection, init fills a map
 * keyed by class with the five injected handlers. dispatch asks EventFactory to turn its argument,
 * used as a Tracking, into a concrete event. It then looks up the handler registered for that
 * event's exact class and calls it. An event type with no registered handler is ignored.
 */
package br.com.talbenex.safersend.core.event;

import br.com.talbenex.safersend.core.domain.Tracking;
import br.com.talbenex.safersend.core.event.handler.BouncedEventHandler;
import br.com.talbenex.safersend.core.event.handler.ComplainedEventHandler;
import br.com.talbenex.safersend.core.event.handler.DeliveredEventHandler;
import br.com.talbenex.safersend.core.event.handler.DroppedEventHandler;
import br.com.talbenex.safersend.core.event.handler.Handler;
import br.com.talbenex.safersend.core.event.handler.OpenedEventHandler;
import br.com.talbenex.safersend.core.factory.EventFactory;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class EventDispatcher {

	/**
	 * Keyed by concrete event class. The generic signature of registerHandler pairs each key with
	 * a handler for that same type, and that pairing is what lets the unchecked cast in dispatch
	 * hold.
	 */
	private Map<Class<? extends Event>, Handler<? extends Event>> handlers = new HashMap<>();

	@Autowired
	private EventFactory factory;

	@Autowired
	private DeliveredEventHandler deliveredEventHandler;

	@Autowired
	private OpenedEventHandler openedEventHandler;

	@Autowired
	private DroppedEventHandler droppedEventHandler;

	@Autowired
	private BouncedEventHandler bouncedEventHandler;

	@Autowired
	private ComplainedEventHandler complainedEventHandler;

	/**
	 * Runs after field injection, so every handler field is already set. Registering the same
	 * class twice replaces the earlier handler, because HashMap.put overwrites.
	 */
	@PostConstruct
	public void init() {
		registerHandler(DeliveredEvent.class, deliveredEventHandler);
		registerHandler(OpenedEvent.class, openedEventHandler);
		registerHandler(DroppedEvent.class, droppedEventHandler);
		registerHandler(BouncedEvent.class, bouncedEventHandler);
		registerHandler(ComplainedEvent.class, complainedEventHandler);
	}

	public <E extends Event> void registerHandler(Class<E> eventType, Handler<E> handler) {
		handlers.put(eventType, handler);
	}

	/**
	 * The handlers read the message's lazy trackings, so they run inside one read-only transaction.
	 */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public <E extends Event> void dispatch(E tracking) {
		// The factory picks the event subtype from the tracking. The argument must be a Tracking
		// at runtime, or this cast throws ClassCastException.
		Event event = factory.getEvent((Tracking) tracking);
		// The lookup uses the exact runtime class, so a subclass of a registered event type finds
		// no handler.
		Handler<E> handler = (Handler<E>) handlers.get(event.getClass());

		// An event with no registered handler is dropped without any error or log.
		if (handler != null) {
			handler.onEvent((E) event);
		}
	}

}

/*
 * Stand-in for the host event bus's event routing. It keeps the emitted events in memory, in the
 * order they were emitted, and reports each delivery to the handler.
 */
package com.zallador.events.routing;

import java.util.ArrayList;
import java.util.List;

import com.zallador.events.Event;

public class EventRouting {

	private final List<Event> emitted = new ArrayList<Event>();

	public void emit(Event event, DeliveryCompleteHandler handler) {
		if (event == null) {
			handler.onFailure(new IllegalArgumentException("No event to emit."));
			return;
		}
		synchronized (emitted) {
			emitted.add(event);
		}
		handler.onSuccess();
	}

	/**
	 * @return a copy of the events emitted so far
	 */
	public List<Event> getEmittedEvents() {
		synchronized (emitted) {
			return new ArrayList<Event>(emitted);
		}
	}
}

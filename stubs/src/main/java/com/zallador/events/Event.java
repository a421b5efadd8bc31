/*
 * Stand-in for the host event bus's event: an instance of an event type with its field values.
 */
package com.zallador.events;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import com.zallador.events.type.EventType;

public class Event {

	private final EventType type;
	private final Map<String, Object> values;
	private final Date creationDate = new Date();

	Event(EventType type, Map<String, Object> values) {
		this.type = type;
		this.values = Collections.unmodifiableMap(values);
	}

	public EventType getType() {
		return type;
	}

	public Map<String, Object> getValues() {
		return values;
	}

	public Date getCreationDate() {
		return new Date(creationDate.getTime());
	}
}

/*
 * Stand-in for the host event bus's event builder: sets the field values of an event of one type.
 */
package com.zallador.events;

import java.util.LinkedHashMap;
import java.util.Map;

import com.zallador.events.common.EventException;
import com.zallador.events.type.EventType;

public class EventBuilder {

	private final EventType type;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public EventBuilder(EventType type) {
		this.type = type;
	}

	/**
	 * @throws EventException
	 *             when the type has no field of that name
	 */
	public EventBuilder setValue(String field, Object value) throws EventException {
		if (!type.hasField(field)) {
			throw new EventException("Event type " + type.getQualifiedName() + " has no field " + field);
		}
		values.put(field, value);
		return this;
	}

	public Event build() {
		return new Event(type, new LinkedHashMap<String, Object>(values));
	}
}

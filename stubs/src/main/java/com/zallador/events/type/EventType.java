/*
 * Stand-in for the host event bus's event type: a qualified name, typed fields, annotations and
 * settings.
 */
package com.zallador.events.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zallador.events.EventBuilder;
import com.zallador.events.type.info.EventTypeInfoLike;

public class EventType {

	private final String qualifiedName;
	private final Map<String, String> fields;
	private final List<Object> annotations;
	private final EventTypeInfoLike info;

	EventType(String qualifiedName, Map<String, String> fields, List<Object> annotations, EventTypeInfoLike info) {
		this.qualifiedName = qualifiedName;
		this.fields = Collections.unmodifiableMap(new LinkedHashMap<String, String>(fields));
		this.annotations = Collections.unmodifiableList(new ArrayList<Object>(annotations));
		this.info = info;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * @return field name to type descriptor, in definition order
	 */
	public Map<String, String> getFields() {
		return fields;
	}

	public List<Object> getAnnotations() {
		return annotations;
	}

	public EventTypeInfoLike getEventTypeInfo() {
		return info;
	}

	public boolean hasField(String name) {
		return fields.containsKey(name);
	}

	public EventBuilder createEventBuilder() {
		return new EventBuilder(this);
	}
}

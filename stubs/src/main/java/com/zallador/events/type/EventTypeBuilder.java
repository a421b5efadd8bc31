/*
 * Stand-in for the host event bus's event type builder.
 */
package com.zallador.events.type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.zallador.events.common.EventException;
import com.zallador.events.type.info.EventTypeInfoLike;

public class EventTypeBuilder {

	private String qualifiedName;
	private final Map<String, String> fields = new LinkedHashMap<String, String>();
	private final List<Object> annotations = new ArrayList<Object>();
	private EventTypeInfoLike info;

	public EventTypeBuilder setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
		return this;
	}

	/**
	 * @param fieldDefinition
	 *            a field from {@link FieldDefinitionBuilder#build()}
	 */
	public EventTypeBuilder addFieldDefinition(Map.Entry<String, String> fieldDefinition) {
		fields.put(fieldDefinition.getKey(), fieldDefinition.getValue());
		return this;
	}

	public EventTypeBuilder addAnnotation(Object annotation) {
		annotations.add(annotation);
		return this;
	}

	public EventTypeBuilder setEventTypeInfo(EventTypeInfoLike info) {
		this.info = info;
		return this;
	}

	/**
	 * @throws EventException
	 *             without a qualified name
	 */
	public EventType build() throws EventException {
		if (qualifiedName == null) {
			throw new EventException("An event type needs a qualified name.");
		}
		return new EventType(qualifiedName, fields, annotations, info);
	}

	public EventTypeBuilder reset() {
		qualifiedName = null;
		fields.clear();
		annotations.clear();
		info = null;
		return this;
	}
}

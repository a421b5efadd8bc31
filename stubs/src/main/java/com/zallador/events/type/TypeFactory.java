/*
 * Stand-in for the host event bus's factory of type builders.
 */
package com.zallador.events.type;

import com.zallador.events.type.info.EventTypeInfoBuilder;

public class TypeFactory {

	public EventTypeBuilder getEventTypeBuilder() {
		return new EventTypeBuilder();
	}

	public FieldDefinitionBuilder getFieldDefinitionBuilder() {
		return new FieldDefinitionBuilder();
	}

	public TypeDescriptorFactory getTypeDescriptorFactory() {
		return new TypeDescriptorFactory();
	}

	public EventTypeInfoBuilder getEventTypeInfoBuilder() {
		return new EventTypeInfoBuilder();
	}
}

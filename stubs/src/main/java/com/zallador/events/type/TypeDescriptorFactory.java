/*
 * Stand-in for the host event bus's field type descriptors.
 */
package com.zallador.events.type;

public class TypeDescriptorFactory {

	public String string() {
		return "string";
	}

	public String int32() {
		return "int32";
	}

	public String float32() {
		return "float32";
	}

	public String time() {
		return "time";
	}

	/**
	 * @return the descriptor of a field that holds an event of the given type
	 */
	public String eventType(EventType type) {
		return "event:" + type.getQualifiedName();
	}
}

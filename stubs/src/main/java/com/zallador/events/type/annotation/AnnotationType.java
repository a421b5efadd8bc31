/*
 * Stand-in for the host event bus's annotation type (e.g. "EventId").
 */
package com.zallador.events.type.annotation;

public class AnnotationType {

	private final String name;

	public AnnotationType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public AnnotationBuilder createAnnotationBuilder() {
		return new AnnotationBuilder(this);
	}
}

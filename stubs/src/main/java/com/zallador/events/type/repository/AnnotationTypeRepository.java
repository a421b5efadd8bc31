/*
 * Stand-in for the host event bus's annotation type repository, kept in memory.
 */
package com.zallador.events.type.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallador.events.type.annotation.AnnotationType;

public class AnnotationTypeRepository {

	private final Map<String, AnnotationType> types = new ConcurrentHashMap<String, AnnotationType>();

	/**
	 * @return the annotation type of that name (made on first use)
	 */
	public AnnotationType getAnnotationType(String name) {
		AnnotationType type = types.get(name);
		if (type == null) {
			types.putIfAbsent(name, new AnnotationType(name));
			type = types.get(name);
		}
		return type;
	}
}

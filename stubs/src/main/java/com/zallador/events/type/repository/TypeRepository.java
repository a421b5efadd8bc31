/*
 * Stand-in for the host event bus's event type repository, kept in memory.
 */
package com.zallador.events.type.repository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.zallador.events.type.EventType;
import com.zallador.events.type.info.EventTypeInfoLike;

public class TypeRepository {

	private final Map<String, EventType> types = new ConcurrentHashMap<String, EventType>();
	private final Map<String, EventTypeInfoLike> infos = new ConcurrentHashMap<String, EventTypeInfoLike>();

	public void putEventType(EventType type) throws RepositoryException {
		types.put(type.getQualifiedName(), type);
	}

	/**
	 * @throws RepositoryException
	 *             when no type has that name
	 */
	public EventType getUniqueEventType(String qualifiedName) throws RepositoryException {
		EventType type = qualifiedName == null ? null : types.get(qualifiedName);
		if (type == null) {
			throw new RepositoryException("No event type " + qualifiedName);
		}
		return type;
	}

	public void setEventTypeInfo(EventTypeInfoLike info) throws RepositoryException {
		infos.put(info.getQualifiedName(), info);
	}
}

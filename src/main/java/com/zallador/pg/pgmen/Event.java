/*
 * Represents one gateway event with a type, a type name and a free-form map of fields.
 */
package com.zallador.pg.pgmen;

import com.zallador.apigateway.api.model.annotation.Document;
import com.zallador.apigateway.api.model.annotation.Id;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The {0} in the index name is a placeholder filled by the persistence layer.
 */
@Document(indexName = "gateway_{0}", typeName = "Events")
public class Event implements Serializable {

    private static final long serialVersionUID = -7055204244418595778L;
    @Id
    private String id;
	private EventType eventType;
	
	private String typeName;

	public String getId() {
		return id;
	}

	public Event(EventType error, String typeName) {
		this.eventType = error;
		this.typeName = typeName;
	}

	/**
	 * The map is created when the event is built, so addField never sees null. A repeated key
	 * overwrites the earlier value.
	 */
	private Map<String, Object> eventDataMap = new HashMap<String, Object>();


	public void addField(String key, Object value) {
		eventDataMap.put(key, value);
	}

	/**
	 * Return a Map containing all the fields in an Event.
	 */
	public Map<String, Object> getEventData() {
		// Returns the live map, so any change made through it alters the event itself.
		return eventDataMap;
	}

	public EventType getEventType() {
		return eventType;
	}
	
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
	
}

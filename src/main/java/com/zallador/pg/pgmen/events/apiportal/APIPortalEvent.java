package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the audience type object for the collection of characteristics received for an API Gateway
 * API call within a given time interval.
 */

public class APIPortalEvent implements Serializable {
	private static final long serialVersionUID = 7751468262502284401L;
	private String typeName;
	private EventType eventType;;
	/**
	 * Fields are kept in a HashMap, so their order is not preserved. Adding an existing key
	 * overwrites its earlier value.
	 */
	private Map<String, Object> eventDataMap = new HashMap<String, Object>();
	
	/**
	 * Despite the parameter name, any EventType is accepted and stored.
	 */
	public APIPortalEvent(EventType error, String typeName) {
		this.eventType = error;
		this.typeName = typeName;
	}

	public void addField(String key, Object value) {
		this.eventDataMap.put(key, value);
	}
	
	/**
	 * Returns the internal map itself, so callers can change the event's fields.
	 */
	public Map<String,Object> getEventData(){
		return this.eventDataMap;
	}

	public EventType getEventType() {
		return eventType;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	
	public String getTypeName() {
		return typeName;
	}
}

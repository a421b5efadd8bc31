package com.zallador.pg.pgmen.events.des;

import com.zallador.events.Event;
import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable carrier that pairs the gateway event type and type name with the built typed event.
 * The formatters set only desEvent, so eventDataMap stays empty unless addField is called.
 */
public class DESEvent implements Serializable {

	private static final long serialVersionUID = -2946644732513591483L;
	
	private EventType eventType;
	private String typeName;
	// Map containing the fields in the DES event
	private Map<String, Object> eventDataMap = new HashMap<String, Object>();
	private com.zallador.events.Event desEvent;
	
	public DESEvent(EventType eType, String name) {
		eventType = eType;
		typeName = name;
	}
	
	/**
	 * Add the fieldName and the value to the eventDataMap that will be published to DES
	 * @param key The field name
	 * @param value The field value
	 */
	public void addField(String key, Object value) {
		eventDataMap.put(key, value);
	}
	
	/**
	 * Returns the live map rather than a copy, so callers' changes show up in this event.
	 */
	public Map<String, Object> getEventData() {
		return eventDataMap;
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
	
	public void setDESEvent(com.zallador.events.Event desEvent) {
		this.desEvent = desEvent;		
	}
	public com.zallador.events.Event getDESEvent() {
		return desEvent;
	}
}

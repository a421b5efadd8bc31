package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.pgmen.events.EventType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The ElasticSearch event used by the ES sender.
 * 
 */
public class ESEvent implements Serializable {

    /**
     * Keep this unchanged so serialized events remain readable across builds.
     */
    private static final long serialVersionUID = -7055204244418595778L;
    
    private EventType eventType = null;

    private String typeName = null;
    
    /**
     * A HashMap, so field order in the JSON is not fixed. Adding the same key twice keeps the last
     * value.
     */
    private Map<String,Object> eventDataMap = new HashMap<String,Object>();
    
    /**
     * Create event
     * @param error - the type of the event
     * @param typeName - the type name of the event
     */
    public ESEvent(EventType error, String typeName) {
        this.eventType = error;
        this.typeName = typeName;
    }
    
    /**
     * Add field to the event
     * @param key - the key name of the field
     * @param value - the value of the field
     */
    public void addField(String key, Object value){
        eventDataMap.put(key, value);
    }
    
    /**
     * Gets the map for all event data meant to be posted.
     */
    public Map<String, Object> getEventData(){
        // Returns the live map, so changes made by the caller change the event.
        return eventDataMap;
    }
    
    /**
     * Gets the type of event
     */
    public EventType getEventType() {
        return this.eventType;
    }

    /**
     * Sets the type name
     */
    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Gets the type name
     */
    public String getTypeName() {
        return typeName;
    }
}

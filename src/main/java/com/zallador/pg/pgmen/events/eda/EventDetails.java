package com.zallador.pg.pgmen.events.eda;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB type for one key/value pair. propOrder fixes EventKey before EventValue when marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EventDetails", propOrder = {
    "eventKey",
    "eventValue"
})
public class EventDetails {

    // Both elements are in the Mediator namespace and marked required. Field access means JAXB
    // reads the fields, not the getters.
    @XmlElement(name = "EventKey", namespace = "http://namespaces.zallador.com/EDA/WebM/Mediator/1.0", required = true)
    protected String eventKey;
    @XmlElement(name = "EventValue", namespace = "http://namespaces.zallador.com/EDA/WebM/Mediator/1.0", required = true)
    protected String eventValue;

    /**
     * Gets the value of the eventKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventKey() {
        return eventKey;
    }

    /**
     * Sets the value of the eventKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventKey(String value) {
        this.eventKey = value;
    }

    /**
     * Gets the value of the eventValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEventValue() {
        return eventValue;
    }

    /**
     * Sets the value of the eventValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEventValue(String value) {
        this.eventValue = value;
    }

}

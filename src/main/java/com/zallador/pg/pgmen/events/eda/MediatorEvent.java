package com.zallador.pg.pgmen.events.eda;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB container that marshals each list item as a repeated EventDetails element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MediatorEvent", propOrder = {
    "eventDetails"
})
public class MediatorEvent {

    @XmlElement(name = "EventDetails", namespace = "http://namespaces.zallador.com/EDA/WebM/Mediator/1.0", required = true)
    protected List<EventDetails> eventDetails;

    /**
     * Gets the value of the eventDetails property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the eventDetails property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEventDetails().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EventDetails }
     * 
     * 
     */
    public List<EventDetails> getEventDetails() {
        // The list is created on first access, so callers never get null and can add to it
        // directly.
        if (eventDetails == null) {
            eventDetails = new ArrayList<EventDetails>();
        }
        return this.eventDetails;
    }

}

package com.zallador.pg.pgmen.events.eda;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry for this package; the unmarshaller uses it to map the MediatorEvent element to its
 * class.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Must match the namespace and name in the XmlElementDecl below, or wrapped elements would not
     * line up with the declaration.
     */
    private final static QName _MediatorEvent_QNAME = new QName("http://namespaces.zallador.com/EDA/WebM/Mediator/1.0", "MediatorEvent");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.zallador.pg.pgmen.events.eda
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link EventDetails }
     *
     */
    public EventDetails createEventDetails() {
        return new EventDetails();
    }

    /**
     * Create an instance of {@link MediatorEvent }
     *
     */
    public MediatorEvent createMediatorEvent() {
        return new MediatorEvent();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MediatorEvent }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://namespaces.zallador.com/EDA/WebM/Mediator/1.0", name = "MediatorEvent", substitutionHeadNamespace = "http://namespaces.zallador.com/EDA/Event", substitutionHeadName = "Payload")
    public JAXBElement<MediatorEvent> createMediatorEvent(MediatorEvent value) {
        // A null scope makes this a global element declaration.
        return new JAXBElement<MediatorEvent>(_MediatorEvent_QNAME, MediatorEvent.class, null, value);
    }
}

/*
 * Maps request-message-type elements to a NoOpMediator, ignoring the element and the properties.
 * There is no tag check, so any element passed in still gets a mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.NoOpMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class RequestMessageTypeMediatorFactory implements MediatorFactory {

    public static final QName MESSAGE_TYPE_QNAME = new QName("http://ws.apache.org/ns/synapse", "request-message-type");

    @Override
    public Mediator createMediator(OMElement elem, Properties properties) {
        // A new instance is created on each call.
        return new NoOpMediator();
    }

    @Override
    public QName getTagQName() {
        return MESSAGE_TYPE_QNAME;
    }
}

/*
 * Builds an OrMediator for the synapse or element, attaching one child mediator per nested element
 * via the inherited addChildren; getTagQName gives the element name this factory handles.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.OrMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * Factory class for OrMediator.
 *
 *
 */
public class OrMediatorFactory extends AbstractListMediatorFactory {

	/** Qname of factory class */
	public static final QName OR_Q = new QName("http://ws.apache.org/ns/synapse", "or");;

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		OrMediator mediator = new OrMediator();
		addChildren(elem, mediator, props);
		return mediator;
	}

	@Override
	public QName getTagQName() {
		return OR_Q;
	}

}

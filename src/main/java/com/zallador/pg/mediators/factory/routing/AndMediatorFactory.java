/*
 * Builds an AndMediator for the synapse and element, adding one child mediator per nested element
 * through the inherited addChildren; getTagQName gives the element name this factory handles.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.AndMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

/**
 * 
 * Factory class for AndMediator.
 *
 *
 */
public class AndMediatorFactory extends AbstractListMediatorFactory {

	/** Qname of factory class */
	public static final QName AND_Q = new QName("http://ws.apache.org/ns/synapse", "and");;


	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		AndMediator mediator = new AndMediator();
		addChildren(elem, mediator, props);
		return mediator;
	}

	@Override
	public QName getTagQName() {
		return AND_Q;
	}

}

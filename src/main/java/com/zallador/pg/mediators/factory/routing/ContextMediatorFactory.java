/*
 * Builds a ContextMediator for the synapse context element, attaching one child mediator per
 * nested element via the inherited addChildren; getTagQName gives the element name this factory
 * handles.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.ContextMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

public class ContextMediatorFactory extends AbstractListMediatorFactory {

	/** Qname of context tag */
	public static final QName CONTEXT_Q = new QName("http://ws.apache.org/ns/synapse", "context");

	@Override
	public Mediator createSpecificMediator(OMElement elem, Properties props) {

		ContextMediator context = new ContextMediator();
		addChildren(elem, context, props);
		return context;
	}

	@Override
	public QName getTagQName() {
		return CONTEXT_Q;
	}

}

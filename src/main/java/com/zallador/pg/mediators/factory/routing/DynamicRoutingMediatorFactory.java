/*
 * Builds a DynamicRoutingMediator from a Synapse "dynamic" element by handing the element and
 * properties to the inherited addChildren before returning the mediator.
 */
package com.zallador.pg.mediators.factory.routing;

import com.zallador.pg.mediators.factory.AbstractListMediatorFactory;
import com.zallador.pg.mediators.routing.DynamicRoutingMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;

public class DynamicRoutingMediatorFactory  extends AbstractListMediatorFactory {
	
    public static final QName CONTEXT_Q = new QName(
            SynapseConstants.SYNAPSE_NAMESPACE, "dynamic");

	/**
	 * A new mediator is created on each call, so parsed elements share no mediator state.
	 */
	public Mediator createSpecificMediator(OMElement elem, Properties props) {
		DynamicRoutingMediator dynMediator = new DynamicRoutingMediator();
		addChildren(elem, dynMediator, props);
		return dynMediator;
	}

	public QName getTagQName() {
		return CONTEXT_Q;
	}
}

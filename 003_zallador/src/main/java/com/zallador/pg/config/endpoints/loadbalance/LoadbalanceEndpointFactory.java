/*
 * Turns a Synapse endpoint XML element that contains a loadbalance child into a
 * PGLoadBalanceEndpoint. Each nested endpoint element is built through the shared
 * PGEndpointFactory and linked to the new parent. The resulting list becomes both the children and
 * the input for the balancing algorithm. Failover stays at its default unless the element disables
 * it.
 */
package com.zallador.pg.config.endpoints.loadbalance;

import com.zallador.pg.config.endpoints.IEndpointFactory;
import com.zallador.pg.config.endpoints.PGEndpointFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.config.xml.endpoints.utils.LoadbalanceAlgorithmFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.algorithms.LoadbalanceAlgorithm;

public class LoadbalanceEndpointFactory extends EndpointFactory implements
		IEndpointFactory {

	public static final QName LB_QNAME = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "loadbalance");

	@Override
	public boolean canHandle(OMElement elem) {
		// A null element is rejected rather than dereferenced.
		return elem != null && (elem.getFirstChildWithName(LB_QNAME) != null);
	}

	@Override
	public Endpoint createEndpoint(OMElement elem, boolean isAnonymous, Properties props) {
		
		// Stays null, and is returned as null, when canHandle rejects the element.
		PGLoadBalanceEndpoint loadbalanceEndpoint = null;
		if (canHandle(elem)) {
			loadbalanceEndpoint = new PGLoadBalanceEndpoint();
			OMElement lbElem = elem.getFirstChildWithName(LB_QNAME);
			ArrayList<Endpoint> endpoints = getEndpoints(lbElem, loadbalanceEndpoint, props);
			loadbalanceEndpoint.setChildren(endpoints);
			// The algorithm is built over the same list just set as children, so the two stay in
			// step.
			LoadbalanceAlgorithm algorithm = LoadbalanceAlgorithmFactory.createLoadbalanceAlgorithm(lbElem, endpoints);
			loadbalanceEndpoint.setAlgorithm(algorithm);
			String failover = lbElem.getAttributeValue(new QName("failover"));
			// The match ignores case, so "FALSE" also disables failover; any other value, or no
			// attribute, leaves the default.
			if (failover != null && "false".equalsIgnoreCase(failover)) {
				loadbalanceEndpoint.setFailover(false);
			}
			
		}
		return loadbalanceEndpoint;
	}

	protected ArrayList<Endpoint> getEndpoints(OMElement lbElem, Endpoint parent, Properties properties) {
		ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
		Iterator iter = lbElem.getChildrenWithName(XMLConfigConstants.ENDPOINT_ELT);
		PGEndpointFactory epFact = getEndpointFactory();
		while (iter.hasNext()) {
			OMElement endptElem = (OMElement) iter.next();
			// Children are built as anonymous endpoints. An element the factory returns null for
			// is dropped, so the list can be shorter than the XML, or empty.
			Endpoint endpoint = epFact.getEndpointFromElement(endptElem, true); //TODO Handle properties here
			if (endpoint != null) {
				endpoint.setParentEndpoint(parent);
				endpoints.add(endpoint);
			}
		}
		return endpoints;
	}

	protected PGEndpointFactory getEndpointFactory() {
		// A subclass can return a different factory here.
		return PGEndpointFactory.get();
	}


}

/*
 * Turns an endpoint definition with a loadbalance child into a PGLoadBalanceEndpoint whose
 * children are built by the shared PGEndpointFactory. createEndpoint checks for that child, builds
 * the child list, hands the same list to the algorithm factory and reads the failover attribute;
 * unlike the failover factory, it accepts an empty child list without error.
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

/**
 * The Load Balancer Endpoint factory translates a 
 * &lt;loadbalance&gt; configuration to a PGLoadBalanceEndpoint
 * with its child endpoints.
 */
public class LoadbalanceEndpointFactory extends EndpointFactory implements  IEndpointFactory{

    public static final QName LB_QNAME      = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "loadbalance");


    @Override
    public boolean canHandle(OMElement elem) {

        return elem != null && elem.getFirstChildWithName(LB_QNAME) != null;

    }

    /**
     * Creates a load balance endpoint from the given element.
     *
     * @param elem Endpoint OMElement
     * @param isAnonymous whether the endpoint is anonymous
     * @param props properties
     * @return Endpoint, or null if the element has no loadbalance child
     */
    @Override
    public Endpoint createEndpoint(OMElement elem, boolean isAnonymous, Properties props) {

    	PGLoadBalanceEndpoint loadbalanceEndpoint = null;
    	 // canHandle also covers a null element, so a definition without a loadbalance child
    	 // returns null instead of throwing.
    	 if (canHandle(elem)) {
    		 loadbalanceEndpoint = new PGLoadBalanceEndpoint();
    		 OMElement lbElem = elem.getFirstChildWithName(LB_QNAME);
    		 ArrayList<Endpoint> endpoints = getEndpoints(lbElem, loadbalanceEndpoint, props);
    		 loadbalanceEndpoint.setChildren(endpoints);
    		
    		 // The algorithm is created from the loadbalance element together with the same list
    		 // that was just set as the children.
    		 LoadbalanceAlgorithm algorithm = LoadbalanceAlgorithmFactory.createLoadbalanceAlgorithm(lbElem,endpoints);
    		 loadbalanceEndpoint.setAlgorithm(algorithm); 
    		 
    		 String failover = lbElem.getAttributeValue(new QName("failover"));
    	     // The match ignores case, so "FALSE" or "False" disables failover; any other value or
    	     // a missing attribute leaves the endpoint's setting unchanged.
    	     if (failover != null && failover.equalsIgnoreCase("false")) {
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
          // Children are built as anonymous endpoints; a null result is dropped, and each kept one
          // records this load balance endpoint as its parent.
          Endpoint endpoint = epFact.getEndpointFromElement(endptElem, true);
          if (endpoint != null) {
            endpoint.setParentEndpoint(parent);
            endpoints.add(endpoint);
          }
        }
        return endpoints;
      } 
    
    //Uses a PGEndpointFactory instead of an EndpointFactory
      protected PGEndpointFactory getEndpointFactory() {
      	 return PGEndpointFactory.get();
      	 
      }
}

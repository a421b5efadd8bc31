/*
 * Builds a failover endpoint from an endpoint definition whose failover child holds the member
 * endpoints. createEndpoint checks for that child, names a new PGFailoverEndpoint from the outer
 * element, fills its children through getEndpoints and reads the dynamic attribute. getEndpoints
 * turns each endpoint child into an anonymous endpoint through the shared PGEndpointFactory and
 * links it back to the parent.
 */
package com.zallador.pg.config.endpoints.failover;

import com.zallador.pg.config.endpoints.IEndpointFactory;
import com.zallador.pg.config.endpoints.PGEndpointFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.util.JavaUtils;
import org.apache.synapse.SynapseException;
import org.apache.synapse.config.xml.XMLConfigConstants;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.Endpoint;
import org.apache.synapse.endpoints.FailoverEndpoint;

/** 
 * Custom Version of EndpointFactory for failover endpoints.
 * Child endpoints are created with a PGEndpointFactory instead of an EndpointFactory.
 */
public class FailoverEndpointFactory extends EndpointFactory implements IEndpointFactory{

    /**
     * One shared instance, created when the class loads; the private constructor leaves
     * getInstance as the only way to obtain it.
     */
    private static FailoverEndpointFactory instance = new FailoverEndpointFactory();
    private FailoverEndpointFactory() {}
    public static FailoverEndpointFactory getInstance() {
        return instance;
    }
    public static final QName QNAME = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "failover");

    
    @Override
    public boolean canHandle(OMElement elem) {
    	
    	 // Looks for a failover child of the given element, not the element itself, so a null
    	 // element or one with another kind of child yields false.
    	 return elem != null && elem.getFirstChildWithName(QNAME) != null;
    	
    }

    @Override
    public Endpoint createEndpoint(OMElement epConfig, boolean anonymousEndpoint, Properties properties) {

        OMElement failoverElement = epConfig.getFirstChildWithName(QNAME);
        if (failoverElement != null) {

            FailoverEndpoint failoverEndpoint = new PGFailoverEndpoint();
            
            String name = epConfig.getAttributeValue(new QName("name"));
            if (name != null) {
            	failoverEndpoint.setName(name);
            }

            List<Endpoint> childEndpoints = getEndpoints(failoverElement, failoverEndpoint, properties);
            // A failover element with no endpoint children, or whose children all yield null, is
            // rejected here rather than producing an endpoint with nothing to fail over to.
            if (childEndpoints == null || childEndpoints.size() == 0) {
                String msg = "Invalid Synapse configuration.\n"+
                        "A FailOver must have child elements, but the FailOver " +
                                "'" + failoverEndpoint.getName() + "' does not have any child elements." ;
                throw new SynapseException(msg);
            }
            failoverEndpoint.setChildren(getEndpoints(failoverElement, failoverEndpoint, properties));

            String dynamicFO = failoverElement.getAttributeValue(new QName("dynamic"));
            // Only an explicit false value changes the setting; a missing or other value leaves
            // the endpoint's dynamic flag as it was.
            if (dynamicFO != null && JavaUtils.isFalseExplicitly(dynamicFO)) {
                failoverEndpoint.setDynamic(false);
            }

            processProperties(failoverEndpoint, epConfig);
            return failoverEndpoint;
        }
        // Reached when epConfig has no failover child, so callers get null rather than an
        // exception.
        return null;
    }
    
    
    
    protected ArrayList<Endpoint> getEndpoints(OMElement lbElem, Endpoint parent, Properties properties) {
        ArrayList<Endpoint> endpoints = new ArrayList<Endpoint>();
        Iterator iter = lbElem.getChildrenWithName(XMLConfigConstants.ENDPOINT_ELT);
        PGEndpointFactory epFact = getEndpointFactory();
        while (iter.hasNext()) {
          OMElement endptElem = (OMElement) iter.next();
          // A null result is skipped, so a child element the factory cannot turn into an endpoint
          // shrinks the list instead of failing the whole definition.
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

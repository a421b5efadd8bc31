/*
 * Extends the Synapse fault mediator factory to pick a fault mediator by service kind: OData and
 * REST configurations get PGDynamicFaultMediatorAxisFree, and all others get
 * PGDynamicFaultMediator. Either one receives the name of the enclosing service element, found by
 * walking up the configuration tree.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.PGDynamicFaultMediator;
import com.zallador.pg.mediators.PGDynamicFaultMediatorAxisFree;
import com.zallador.pg.service.PGODataServiceFactory;
import com.zallador.pg.service.rest.PGRestServiceFactory;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMContainer;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.FaultMediatorFactory;

public class PgFaultMediatorFactory extends FaultMediatorFactory {

	private static final QName SEND_NATIVE_FAULT_Q = new QName("","sendNativeProviderFault");

    private static final String SERVICE_ELEMENT = "service";
    private static final String NAME_ATTR = "name";

	@Override
	public Mediator createSpecificMediator(OMElement omFaultMediatorConfig,
			Properties props) {
		Mediator out = null;
		// These are the same OData and REST checks that MediatorFactoryManager uses to classify
		// service types.
		if	(! (	PGODataServiceFactory.isODataService(omFaultMediatorConfig) ||
					PGRestServiceFactory.isRestService(omFaultMediatorConfig) )) {
		    out	=	new PGDynamicFaultMediator(omFaultMediatorConfig, getServiceName(omFaultMediatorConfig));
		} else {
		    out	=	new PGDynamicFaultMediatorAxisFree(omFaultMediatorConfig, getServiceName(omFaultMediatorConfig));
		}
		return out;
	}

    /**
     * Walks up the parents of the given element and returns the name of the enclosing service element, if any.
     */
    String getServiceName(OMElement omFaultMediatorConfig) {
    	String serviceName = null;
        OMContainer omC = null;
        OMElement omE = null;
        OMNode omN = null;
        
        omN = omFaultMediatorConfig;
        
        // Starts at the fault element itself and matches on local name only, ignoring namespace.
        // The first service element found ends the walk, even without a name attribute, and that
        // case gives null. The walk also ends with null when a parent is null or is not an OMNode.
        do {
        	if (omN instanceof OMElement) {
            	omE = (OMElement) omN;
            	if (SERVICE_ELEMENT.equals(omE.getLocalName())) {
            		serviceName = omE.getAttributeValue(new QName("", NAME_ATTR));
            		break;
            	}
            }
            omC = omN.getParent();
            if (omC instanceof OMNode) {
            	omN = (OMNode) omC;
            } else {
            	omN = null;
            }
        } while (omN != null);
        
    	return serviceName;
    }

}

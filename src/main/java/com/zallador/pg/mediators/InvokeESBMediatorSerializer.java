/*
 * Turns an InvokeESBMediator back into an "invokeESB" element in the Synapse namespace, mirroring
 * what InvokeESBMediatorFactory reads.
 */
package com.zallador.pg.mediators;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorSerializer;
import org.apache.synapse.config.xml.MediatorSerializer;

public class InvokeESBMediatorSerializer	extends AbstractMediatorSerializer
	implements MediatorSerializer{
	
	/**
	 * Synapse namespace bound to the prefix "invokeESB" for the serialized element.
	 */
	private static final OMNamespace sprNS = fac.createOMNamespace(
	        "http://ws.apache.org/ns/synapse", "invokeESB");


	private static final Log log = LogFactory.getLog(InvokeESBMediatorSerializer.class);

	/* (non-Javadoc)
	 * @see org.apache.synapse.config.xml.AbstractMediatorSerializer#serializeSpecificMediator(org.apache.synapse.Mediator)
	 */
	public OMElement serializeSpecificMediator(Mediator m) {
		// Writes the service, isAlias and order attributes and the tracing state, as the factory
		// reads them.
		InvokeESBMediator mediator = null;
		// Any other mediator type is reported through handleException before the cast below.
		if (!(m instanceof InvokeESBMediator)) {
			handleException("Unsupported mediator passed in for serialization : "
	                + m.getType());
	    }
	    mediator = (InvokeESBMediator) m;
	    
	    OMElement flow = fac.createOMElement("invokeESB", sprNS);
	    if(mediator.getServiceName() != null){
	    	flow.addAttribute(fac.createOMAttribute("service", nullNS, mediator.getServiceName()));
	    }else{
	    	// A null service name is reported as invalid, since the factory cannot rebuild a
	    	// mediator without it.
	    	handleException("Invalid mediator. Service name required.");
	    }
	    // Only a true alias flag is written; when false the attribute is omitted, which the
	    // factory also reads as false.
	    if(mediator.isAlias()){
	    	flow.addAttribute(fac.createOMAttribute("isAlias", nullNS, "true"));
	    }
	    // Order is always written, even when it holds its default value.
	    flow.addAttribute(fac.createOMAttribute("order", nullNS, String.valueOf(mediator.getOrder())));
	    saveTracingState(flow,mediator);
	    return flow;
	}

	/* (non-Javadoc)
	 * @see org.apache.synapse.config.xml.MediatorSerializer#getMediatorClassName()
	 */
	public String getMediatorClassName() {
		return InvokeESBMediator.class.getName();
	}
}

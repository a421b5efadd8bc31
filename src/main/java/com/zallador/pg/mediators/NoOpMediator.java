/*
 * Passes every message through without touching it.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * 
 * NoOpMediator does nothing and lets mediation continue.
 * 
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class NoOpMediator extends AbstractMediator{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {
		
		// Returning true tells Synapse to go on with the next mediator in the sequence.
		return true;
	}

}

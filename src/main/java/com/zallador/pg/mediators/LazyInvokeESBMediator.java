package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Defers the IS service invocation of an InvokeESBMediator: when this mediator
 * mediates, it calls InvokeESBMediator.callISService on its parent.
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK })
public class LazyInvokeESBMediator extends AbstractMediator {

	private InvokeESBMediator parent;

	public LazyInvokeESBMediator(InvokeESBMediator med) {
		parent=med;
	}
	@Override
	public boolean mediate(MessageContext synCtx) {
		// Always returns true so mediation goes on after the call, and the parent is always told
		// true as the second argument.
		parent.callISService(synCtx,true);
		return true;
	}

	
}

/*
 * Looks up the serialization handler stored in the message context under
 * "messageSerializationHandlerKey" and has it prepare the context for the outgoing message. REST
 * contexts use the Axis-free handler; all other contexts use the Axis2 handler on the wrapped
 * Axis2 context. The handler must be stored before this mediator runs, and mediate always returns
 * true, so the flow continues.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.axis2.PGMessageSerializationHandler;
import com.zallador.pg.axisfree.PGMessageSerializationHandlerAxisFree;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Mediator which lets the message serialization handler stored in the message context
 * prepare the context before a consumer response or before sending a fault.
 */
@SupportedServiceTypes({
    ServiceType.SOAP,
    ServiceType.REST_IN_SOAP_STACK,
    ServiceType.REST,
    ServiceType.ODATA
})
public class PGOutboundMediator extends AbstractMediator
{
    /** {@inheritDoc} */
    public String getType()
    {
    	// Returns the simple class name, e.g. "com.zallador.pg.mediators.PGOutboundMediator"
    	// gives "PGOutboundMediator". Subclasses report their own name.
    	String type = null;
    	String cls = this.getClass().getName();
    	int p = cls.lastIndexOf(".");
    	// A class in the default package has no dot, so lastIndexOf gives -1 and the whole name is
    	// kept.
    	if (p == -1) {
    		type = cls;
    	} else {
    		type = cls.substring(p + 1);
    	}
    	return type;
    }

    /** {@inheritDoc} */
    @Override
    public boolean mediate(MessageContext synCtx) {
		messageSerializationHandler(synCtx);
        return true;
    }

	private void messageSerializationHandler(MessageContext synCtx) {
		// The REST check comes first because every other context is cast to PGAxis2MessageContext
		// in the else branch.
		if (synCtx instanceof RestMessageContext) {
			// Processing REST message
			RestMessageContext rmc = (RestMessageContext) synCtx;
			PGMessageSerializationHandlerAxisFree 
			serialHandler = (PGMessageSerializationHandlerAxisFree) synCtx.getProperty("messageSerializationHandlerKey");
			// Response is checked before fault response, so a context flagged as both gets only
			// the consumer-response preparation, and one flagged as neither is left unchanged.
			if (rmc.isResponse()) { 
				serialHandler.setContextBeforeConsumerResponse(rmc);
			}
			else if (rmc.isFaultResponse()) { 
				serialHandler.setContextBeforeSendingFault(rmc);
			}
        } else {
    		PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler) synCtx.getProperty("messageSerializationHandlerKey");
    		org.apache.axis2.context.MessageContext axisCtx = ((PGAxis2MessageContext) synCtx).getAxis2MessageContext();
			if (synCtx.isResponse()) {
				serialHandler.setContextBeforeConsumerResponse(axisCtx);
			}
			else if (synCtx.isFaultResponse()) {
				serialHandler.setContextBeforeSendingFault(axisCtx);
			}
        }
	}
	
}

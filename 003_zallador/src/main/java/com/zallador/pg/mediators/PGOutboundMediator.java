/*
 * Prepares the message context just before a response or fault goes back to the consumer, using
 * the serialization handler stored under "messageSerializationHandlerKey". REST contexts use the
 * HTTP handler, which gets the same preparation call for responses and faults. Other contexts use
 * the Axis2 handler, with separate response and fault preparation. mediate always returns true, so
 * the sequence continues.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.axis2.PGAxis2MessageContext;
import com.zallador.pg.axis2.PGMessageSerializationHandler;
import com.zallador.pg.http.PGMessageSerializationHandlerHttp;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class PGOutboundMediator extends AbstractMediator {

	
	// Returns the simple class name, e.g. "com.zallador.pg.mediators.PGOutboundMediator" gives
	// "PGOutboundMediator".
	public String getType() {
		String type = null;
		String cls = this.getClass().getName();
		int p = cls.lastIndexOf('.');
		// A class with no package keeps its whole name.
		if (p == -1) {
			type = cls;
		} else {
			type = cls.substring(p + 1);
		}
		return type;
	}
		
	public boolean mediate(MessageContext synCtx) {
	    messageSerializationHandler(synCtx);
		return true;
	}
	
    private void messageSerializationHandler(MessageContext synCtx) {
    	if (synCtx instanceof RestMessageContext) {
			RestMessageContext rmc = (RestMessageContext) synCtx;
			PGMessageSerializationHandlerHttp serialHandler = (PGMessageSerializationHandlerHttp)synCtx.getProperty("messageSerializationHandlerKey");
			
			// Requests pass through untouched; responses and faults get the same preparation.
			if (rmc.isResponse() || rmc.isFaultResponse()) {
				serialHandler.setContextBeforeConsumerResponse(rmc);
			}
    	} else {
			PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler)synCtx.getProperty("messageSerializationHandlerKey");
			org.apache.axis2.context.MessageContext axisCtx = ((PGAxis2MessageContext) synCtx).getAxis2MessageContext();
			
			// The response flag is checked first, so a context flagged as both gets response
			// preparation, not fault preparation.
			if (synCtx.isResponse()) {
				serialHandler.setContextBeforeConsumerResponse(axisCtx);
			} else if (synCtx.isFaultResponse()) {
				serialHandler.setContextBeforeSendingFault(axisCtx);
			}
    	}
    }
}

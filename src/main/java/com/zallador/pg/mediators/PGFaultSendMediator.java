/*
 * Sends a fault back through the Synapse send mediator after copying response data from the Axis2
 * context into the current service invoke event. A failure while copying that data is logged with
 * the service name and does not stop the send.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.utils.Utils;

import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.builtin.SendMediator;

public class PGFaultSendMediator extends SendMediator {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(PGFaultSendMediator.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    private static final ILogger logger = LOG_RES.logger();
	
	@Override
	public boolean mediate(MessageContext synCtx) {
		org.apache.axis2.context.MessageContext axis2MsgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
		// The event comes from the holder at the moment of mediation and is passed to
		// Utils.populateResponseData.
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		
		String serviceName = ((GatewayMessageContext)synCtx).getServiceName();
        try {
			Utils.populateResponseData(axis2MsgCtx, sie);
		} catch (AxisFault axisFault) {
			// A null service name is logged as an empty string.
			String name = serviceName!=null?serviceName:"";
			logger.error("0070.0121", new Object[]{axisFault.getMessage(), name}, axisFault);		
		}
		
        // The send runs whether or not populating the response data succeeded.
        return super.mediate(synCtx);
	}
}

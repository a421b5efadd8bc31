package com.zallador.pg.mediators;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.HttpURLConnection;
import java.util.Stack;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorFaultHandler;

/**
 * This mediator fault handler is called when a fault occurs in a mediator.
 * When any error occurs in PG mediation logic flow PGMediatorFaultHandler catches it and sets error properties in the messageContext, essentially :<br>
 * ERROR_CODE, ERROR_MESSAGE, ERROR_DETAIL (stack trace) and ERROR_EXCEPTION
 * After setting them it calls the fault mediator to do the rest
 */
@SupportedServiceTypes ({
	ServiceType.SOAP,
	ServiceType.REST_IN_SOAP_STACK,
	ServiceType.REST,
	ServiceType.ODATA
})
public class PGMediatorFaultHandler extends MediatorFaultHandler 
{
	/*
	 * logging framework for PG.
	 */
	public final static PGLoggingResources LOG_RES = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	private static WmJournalLogger logger = LOG_RES.logger();

	/*
	 * Property passed to error step if provider error is identified during message processing
	 */
	public static final String $NATIVE_PROVIDER_ERROR = "$NATIVE_PROVIDER_ERROR";
	
	public PGMediatorFaultHandler(Mediator faultMediator) 
	{
		super(faultMediator);
	}
	
	public void onFault(MessageContext synCtx) throws SynapseException 
	{
        // Clears the To address before the fault mediator runs, so the fault is not addressed to
        // the original target.
        synCtx.setTo(null);
        // The status code is set before the fault mediator runs, so that mediator can still
        // override it.
        updateHttpStatusCode(synCtx);
    	getFaultMediator().mediate(synCtx);
	}

	private void updateHttpStatusCode(MessageContext synCtx) 
	{
		int respStatusCode = 0;
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
			Object rspCode = msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			if ((rspCode != null) && (rspCode instanceof Integer)) {
				respStatusCode = ((Integer)rspCode).intValue();
			}
			if ("http".equals(msgCtx.getIncomingTransportName()) || "https".equals(msgCtx.getIncomingTransportName())
					|| "local".equals(msgCtx.getIncomingTransportName())) {
				// Only on http, https and local transports: a missing code or 900 becomes 500, and
				// any other code already present is kept.
				if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null || respStatusCode == 900) {
					msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, HttpURLConnection.HTTP_INTERNAL_ERROR);
				}
			}
		}
		else {
			// Any non-Axis2 context is treated as a RestMessageContext and always gets 500.
			// Another type would throw ClassCastException.
			RestMessageContext rmc = (RestMessageContext) synCtx;
			rmc.setHttpReturnCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
		}
	}
	
    @Override
    public void handleFault(MessageContext synCtx, Exception e)
	{
        String eMsg = extractFaultMessage(e);
        if (logger.isTraceEnabled())
        {
        	String serviceName = "null";
        	serviceName = VersioningUtils.getServiceNameWithVersion (synCtx);
        	logger.trace("0050.0202", new Object[]{serviceName, eMsg, getStackTrace(e)});
        }
        
        // The error properties must be set before onFault so the fault mediator can read them.
        // ERROR_CODE is always "00000".
        synCtx.setProperty("ERROR_CODE", "00000");
		synCtx.setProperty("ERROR_MESSAGE", eMsg);
        synCtx.setProperty("ERROR_DETAIL", getStackTrace(e));
        synCtx.setProperty("ERROR_EXCEPTION", e);
        try
        {
           onFault(synCtx);
        }
        catch(SynapseException se)
        {
        	// A SynapseException from the fault mediator goes to the next handler on the fault
        	// stack. With an empty or missing stack it is dropped.
        	Stack faultStack = synCtx.getFaultStack();
            if (faultStack != null && !faultStack.isEmpty())
            {
                ((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
            }
        }
	}
    
    /** 
     * Extracts a message from the given fault 
     * @param thrownFault exception from which a message has to be extracted
     * @return the message extracted from the exception 
     */
    public static String extractFaultMessage(Throwable thrownFault)
    {
        StringBuilder sb = new StringBuilder();
        if (thrownFault != null)
        {
        	String exMsg = thrownFault.getMessage();
            // StringBuilder appends a null message as the text "null". A null throwable yields a
            // localized default text instead.
            sb.append(exMsg);
        } else {
        	sb.append(LOG_RES.newMessage("0050.0105").getMessage());
        }
        return sb.toString();
    }

}

/*
 * An Axis2 handler that, when the policy engine module is engaged, starts or resumes the
 * ServiceInvokeEvent that the other pgmen handlers read through PGService. For ordinary services
 * it builds a new event keyed by the invocation id and stores it as the current event. It then
 * fills in the session id, client details, request time and consumer IP. For services that carry
 * the nativeService parameter it instead picks up the existing current event and stamps its
 * response time. At flow completion, if the message recorded a failure reason, it runs
 * PgMenOutgoingFaultHandler.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.IRGHandler;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;

public class PgMenCreateEventHandler extends AbstractHandler
{
    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
            PgMenCreateEventHandler.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    protected final static String BUNDLE_NAME = LOG_RES.bundleName();
    protected final static ClassLoader CLASS_LOADER = LOG_RES.loader();

    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        // Without the policy engine module engaged, nothing is recorded and CONTINUE lets the rest
        // of the chain run unchanged.
        if (!PgMenHandlerHelper.isModuleEngaged(msgContext))
        {
            return InvocationResponse.CONTINUE;
        }
        PolicyEngineHelper.resetFaultHandler(msgContext);

        // Register the HTTP response code callback for http, https and local transports.
        if ("http".equals(msgContext.getIncomingTransportName())
                || "https".equals(msgContext.getIncomingTransportName())
                || "local".equals(msgContext.getIncomingTransportName()))
        {
            // The callback bean is looked up from configuration on every request; for any other
            // transport the HTTP_RESPONSE_CODE_CALLBACK property is left unset.
            Object cbHandler = ConfigUtil.getInstance().getBean("httpResponseCodeCallback");
            msgContext.setProperty("HTTP_RESPONSE_CODE_CALLBACK", cbHandler);
        }

        ServiceInvokeEvent sie = null;
        // createNewEvent returns false only when the service declares the nativeService parameter,
        // so a message with no AxisService also gets a new event.
        if (createNewEvent(msgContext))
        {
            // The invocation id is the current thread id as text, so events created on the same
            // thread share an id.
            sie = new ServiceInvokeEvent(null, null, PgMenHandlerHelper.getInvocationId());

            // The Cookie property becomes the session id only when it is non-empty; null or ""
            // leaves the event's session id unset.
            String sessionId = (String) msgContext.getProperty("Cookie");
            if (sessionId != null && sessionId.length() > 0)
            {
                sie.setSessionId(sessionId);
            }
            sie.setClientDetails((ClientDetails) msgContext.getProperty("client.details"));
            // Once stored here, PgMenIncomingHandler and PgMenHandlerHelper.publishEvent obtain
            // this event through PGService.getCurrentServiceInvokeEvent.
            PGService.setCurrentServiceInvokeEvent(sie);

            sie.setRequestInMillis(new DateRange().now());
            
            String remoteAddr = null;
            // Check if the request has come via an RG and then extract IP Address
            IRGHandler rgHdl = (IRGHandler)ConfigUtil.getInstance().getBean("rgHandler");
            // Client address precedence: first the RG handler's client host, then the address
            // parsed from X-Forwarded-For, and finally the REMOTE_ADDR property.
            String reverseRGIP = null;
            if (rgHdl != null)
            {
                reverseRGIP = rgHdl.getClientHost();
            }
            
            if (reverseRGIP != null)
            {
            	if (LOG_RES.logger().isDebugEnabled())
            	{
            		LOG_RES.logger().debug("0201.0047", new Object[] { "", reverseRGIP });
            	}
            	remoteAddr = reverseRGIP;
            }
            else
            {
            	remoteAddr = getClientIPFromXForwardedHeader(msgContext);
            	// An empty parse result counts as missing, so a blank or absent X-Forwarded-For
            	// header falls back to REMOTE_ADDR.
            	if(remoteAddr == null || remoteAddr.isEmpty())
            		remoteAddr = (String) msgContext.getProperty("REMOTE_ADDR");
            }
            
            // If all three sources yield null, the event's consumer IP stays unset.
            if (remoteAddr != null)
            {
                sie.setConsumerIP(remoteAddr);
            }

            if (LOG_RES.logger().isTraceEnabled())
            {
                LOG_RES.logger().trace("0201.0035", new Object[] { "" });
            }
        }
        else
        {
            // We're dealing with a request in-only that is being sent to a native service
            sie = PGService.getCurrentServiceInvokeEvent();
            // A native service reuses the event created for the earlier request; if there is none,
            // nothing is recorded and the message continues.
            if (sie != null)
            {
                // Only an event awaiting the target's response gets a response time; in any other
                // state an error naming that state is logged and the flow still continues.
                if (sie.awaitingTargetResponse())
                {
                    sie.setResponseInMillis(new DateRange().now());
                    LOG_RES
                            .logger()
                            .trace(
                                    "0201.0036",
                                    new Object[] { sie.getServiceName(), sie.getServiceName(),
                                            sie.getSessionId() });
                }
                else
                {
                    LOG_RES.logger().error(
                            "0201.0006",
                            new Object[] { sie.getServiceName(), sie.getState().toString() });
                }
            }
        }

        return InvocationResponse.CONTINUE;
    }

    /**
     * At the end of the 'in' flow, in the event of an exception, call the Fault Handler.
     */
    public void flowComplete(MessageContext msgCtx)
    {
        super.flowComplete(msgCtx);

        // The fault handler runs only for engaged messages whose flow recorded a failure reason;
        // PgMenIncomingHandler clears that reason when it registers a policy rejection.
        if (PgMenHandlerHelper.isModuleEngaged(msgCtx) && msgCtx.getFailureReason() != null)
        {
            PgMenOutgoingFaultHandler faultHandler = new PgMenOutgoingFaultHandler();
            // Any Throwable from the fault handler is logged with the versioned service name
            // rather than rethrown, and finally still lets the fault handler finish its own flow.
            try
            {
                faultHandler.invoke(msgCtx);
            }
            catch (Throwable t)
            {
                AxisService axisService = msgCtx.getAxisService();
                String serviceName = "";
                if (axisService != null)
                {
                    serviceName = VersioningUtils.getServiceNameWithVersion(axisService);
                }
                LOG_RES.logger().error("0201.0040", new Object[] { serviceName, t.getMessage() }, t);
            }
            finally
            {
                faultHandler.flowComplete(msgCtx);
            }
        }
    }

    private boolean createNewEvent(MessageContext msgContext)
    {
        boolean createNew = true;
        AxisService as = msgContext.getAxisService();
        if (as != null)
        {
            createNew = as.getParameter("nativeService") == null;
        }
        return createNew;
    }
    
    /**
	 * Extracts the client IP from the X-Forwarded-For HTTP header of the request.
	 * If connection is direct the caller takes it from the MessageContext.
	 */
	public String getClientIPFromXForwardedHeader(final MessageContext mc){
		// A missing header is passed to the parser as "", and the result is whatever
		// HttpUtils.parseXForwardedForHeader extracts from it.
		final Map<String,String> headers = HttpUtils.getHeaders(mc);
		final String xForwardedForHeader = HttpUtils.getHeaderValue(headers, "X-Forwarded-For","");
		return HttpUtils.parseXForwardedForHeader(xForwardedForHeader);
	}
}

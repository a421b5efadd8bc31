/*
 * Entry handler that starts event tracking for requests reaching a virtual service. On each
 * invocation with the policy engine module engaged it registers the HTTP response code callback
 * for http, https and local transports, then either creates a fresh ServiceInvokeEvent, stamped
 * with invocation id, session cookie, request time and client IP and stored in
 * ServiceInvokeEventHolder, or, for native services, stamps the response time on the event already
 * in the holder. When the flow completes with a failure it runs PgMenOutgoingFaultHandler so the
 * fault is recorded. The invocation always continues.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.ctxvar.Axis2MessageContextWrapper;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenHandlerHelper;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.handlers.AbstractHandler;

/**
 * This handler creates the {@link ServiceInvokeEvent} instance if new request arrives to virtual service
 * 
 */
public class PgMenCreateEventHandler extends AbstractHandler
{

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources( PgMenCreateEventHandler.class,
                                                                                ILoggerProvider.LoggingFacility.MEN_RUNTIME );
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();

    protected String getBundleName()
    {
        return LOG_RES.bundleName();
    }

    /**
     * The main logic of the handler as called by the engine.
     * 
     * @see org.apache.axis2.engine.Handler#invoke(org.apache.axis2.context.MessageContext)
     */
    public InvocationResponse invoke(MessageContext msgContext) throws AxisFault
    {
        // Messages without the policy engine module are passed on untouched.
        if( !PgMenHandlerHelper.isModuleEngaged( msgContext ) )
        {
            return InvocationResponse.CONTINUE;
        }

		// Unlike the base class helper, the local transport also receives the callback.
		if( "http".equals( msgContext.getIncomingTransportName() )
				|| "https".equals(msgContext.getIncomingTransportName()) 
				|| "local".equals(msgContext.getIncomingTransportName()) )
		{
			Object cbHandler = BeanConfigUtil.getInstance().getBean( "httpResponseCodeCallback" );
			msgContext.setProperty( "HTTP_RESPONSE_CODE_CALLBACK", cbHandler );
		}
		ServiceInvokeEvent sie = null;
        
		if( createNewEvent(msgContext) ) {
        	// Name and version are left null here.
        	sie = new ServiceInvokeEvent(null, null, PgMenHandlerHelper.getInvocationId());
        	// The "Cookie" property is taken as the session id; an empty value is ignored.
        	String sessionId = (String) msgContext.getProperty("Cookie");
        	if(sessionId != null && sessionId.length() > 0) {
        		sie.setSessionId(sessionId);
        	}
        	ServiceInvokeEventHolder.setCurrentServiceInvokeEvent(sie);
        	// Request time is stamped after publishing, so the event in the holder carries it.
        	sie.setRequestInMillis(new DateRange().now());
        	
        	// Client IP is set only when the wrapper yields a non-null address.
        	String remoteAddr = InetAddrUtil.getRemoteIp(new Axis2MessageContextWrapper(msgContext));
        	if(remoteAddr != null) {
                sie.setApplicationIP(remoteAddr);
        	}
        	
            LOG_RES.logger().traceString("PgMen incoming event handler created a new sie event for a virtual service.");
            
        } else {
        	// Native services reuse the event created earlier in the flow; response time is
        	// recorded only while that event is still waiting for the target's reply.
        	sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        	if(sie != null && sie.awaitingTargetResponse()) {
                sie.setResponseInMillis(new DateRange().now());
        	}
        }
        
        return InvocationResponse.CONTINUE;
    }

    /*
     *  
     * @see org.apache.axis2.handlers.AbstractHandler#flowComplete(org.apache.axis2.context.MessageContext)
     */
    @Override
    public void flowComplete(MessageContext msgCtx) {
        super.flowComplete(msgCtx);
        boolean isModuleEngaged = PgMenHandlerHelper.isModuleEngaged(msgCtx);
        // Only failed flows of engaged messages are handed to the outgoing fault handler.
        if(isModuleEngaged && msgCtx.getFailureReason() != null) {
            PgMenOutgoingFaultHandler faultHandler = new PgMenOutgoingFaultHandler();
            try {
                faultHandler.invoke(msgCtx);
            } catch (Exception t) {
                // Service name stays "" in the log when no AxisService is set.
                AxisService axisService = msgCtx.getAxisService();
                String serviceName = "";
                if(axisService != null) {
                    serviceName = VersioningUtils.getServiceNameWithVersion(axisService);
                }
                LOG_RES.logger().error("0201.0040", new Object[] {serviceName, t.getMessage()}, t);
            } finally {
                // The fault handler's flowComplete runs even if invoke threw.
                faultHandler.flowComplete(msgCtx);
            }
        }
    }
    /**
     * Check whether a new event has to be created, which is the case unless the AxisService is a native service.
     * @param msgContext
     * @return true if a new event has to be created
     */
    private boolean createNewEvent( MessageContext msgContext ) {
        // Defaults to true, so a context without an AxisService also gets a new event; a service
        // carrying a "nativeService" parameter of any value does not.
        boolean createNew = true;
        AxisService as = msgContext.getAxisService();
        if(as != null) {
            createNew = as.getParameter("nativeService") == null;
        }
        return createNew;
    }

    /**
     * Gets the value of the X-Forwarded-For header key.
     * 
     * @return the ip of the client
     */
    public String getClientIPFromXForwardedHeader(MessageContext mc) {
        // An absent X-Forwarded-For header is passed to the parser as "".
        Map<String, String> headers = HttpUtils.getRequestHeaders(mc);
        final String xForwardedForHeader = HttpUtils.getHeaderValue(headers, "X-Forwarded-For", "");
        return HttpUtils.parseXForwardedForHeader(xForwardedForHeader);
    }

}

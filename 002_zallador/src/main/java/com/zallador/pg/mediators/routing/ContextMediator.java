/*
 * Selects among its child mediators. Each runs in list order on the same message context until one
 * returns true, and that true is returned. If every child returns false, or there are none, the
 * result is false. A MediatorTracer named after this class wraps the whole pass and is closed by
 * try-with-resources even when a child throws.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * Context mediator
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class ContextMediator extends AbstractListMediator 
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ContextMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static ILogger logger = LOG_RES.logger();

    public ContextMediator() 
    {
    }
    
    
    @Override
    public boolean mediate(MessageContext synCtx) 
    {
    	// False is the answer for an empty child list, because the loop body never runs.
    	boolean result = false;
    	
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ContextMediator.class.getSimpleName()))
    	{
	        if (logger.isTraceEnabled())	                	
	        	logger.traceString("Processing Context Mediator");                	
	                  
	        // stop at the first child mediator that succeeds
	 		for (Iterator iter = mediators.iterator(); iter.hasNext();) 
	 		{
				Mediator m = (Mediator)iter.next();
				result = m.mediate(synCtx);
				// Breaking here means later children never see the message once an earlier one has
				// matched.
				if (result)
					break;
			}
	 		
	 		if (logger.isDebugEnabled())	                	
	            logger.traceString("End of processing of Context Mediator");                	
    	}
    		 
        return result;
    }
}

/*
 * Runs its child mediators in list order against one message context and stops at the first that
 * returns true, which makes the whole an ordered first-match choice. The result is true if some
 * child succeeded, and false if all failed or there are no children. The work happens inside a
 * MediatorTracer that is closed on every exit, and trace-level messages mark the start and the
 * end.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST})
public class ContentMediator extends AbstractListMediator 
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ContentMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static ILogger logger = LOG_RES.logger();

    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
    
    public ContentMediator() {
    }
    
    
    @Override
    public boolean mediate(MessageContext synCtx) 
    {
    	// Starts false so that an empty child list yields false.
    	boolean result = false;

		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ContentMediator.class.getSimpleName()))
    	{
	        if (logger.isTraceEnabled())	                	
	        	logger.traceString("Processing Content Mediator");                	
	                  
	        // stop at the first child mediator that succeeds
	        for (Iterator iter = mediators.iterator(); iter.hasNext();) 
	        {
				Mediator m = (Mediator)iter.next();
				// Each child's result overwrites the previous one. After a full pass with no
				// match, the value is the last child's false.
				result = m.mediate(synCtx);
				if (result) 
				{
					break;
				}
			}

	        if (logger.isTraceEnabled())	                	
	        	logger.traceString("End of Processing Content Mediator");                	
    	}
    		        
        return result;
    }
}

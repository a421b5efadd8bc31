/*
 * Combines child mediators with logical AND. Each child runs in list order against the same
 * message context, and the first child that returns false ends the loop and makes the result
 * false. With no children the result is true. Before each child runs, the tracer's span metadata
 * is set to that child's position, and a finally block clears it.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * AND condition mediator / evaluator.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
public class AndMediator extends LogicalMediator 
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AndMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static ILogger logger = LOG_RES.logger();
    
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    @Override
    public boolean mediate(MessageContext synCtx)
    {
        try
        {
	    	boolean result = true;
	    	for (Iterator it=mediators.iterator(); it.hasNext(); )
	    	{
	    		Mediator m = (Mediator)it.next();
	    		// The supplier yields a 1-based position, so the first child reports 1. indexOf
	    		// finds the first matching entry, so a mediator listed twice reports its first
	    		// position.
	    		GatewayTracer.instance.get().setSpanMetadata(() -> mediators.indexOf(m) + 1);
	    		// Result is still true whenever this line runs, so the child is always invoked.
	    		// For example, children returning true, false, true run only the first two and
	    		// yield false.
	    		result = m.mediate(synCtx) && result  ;
	    		if (result == false) break;    		
	    	}
	    	
	    	if (logger.isDebugEnabled())
	    		logger.debug("0104.0033", new Object[] {MediatorNames.AND_MEDIATOR.getName(), result});
	    		
	    	return result;
        }
        finally
        {
        	GatewayTracer.instance.get().resetSpanMetadata();
        }
    }

}

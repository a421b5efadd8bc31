/*
 * Combines child mediators with logical OR. Children run in list order on one message context, and
 * the first that returns true ends the loop. The final value is logged at debug level and
 * returned, and no children gives false.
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

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * OR condition Mediator 
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
public class OrMediator extends LogicalMediator 
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(OrMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static ILogger logger = LOG_RES.logger();

	@Override
	public boolean mediate(MessageContext synCtx)
	{
		try
		{
	    	// False is the identity for OR, so an empty child list yields false.
	    	boolean result = false;
	    	for (Iterator it=mediators.iterator(); it.hasNext(); )
	    	{
	    		Mediator m = (Mediator)it.next();
	    		// Records the child's 1-based list position as span metadata before it runs. The
	    		// finally block clears it even when a child throws.
	    		GatewayTracer.instance.get().setSpanMetadata(() -> mediators.indexOf(m) + 1);
	    		result = m.mediate(synCtx);
	    		if (result) break;
	    	}
	    	
	    	if (logger.isDebugEnabled())
	    		logger.debug("0104.0033", new Object[] {MediatorNames.OR_MEDIATOR.getName(), result});
	
	    	return result;
		}
		finally
		{
			GatewayTracer.instance.get().resetSpanMetadata();
		}		    		
	}
}

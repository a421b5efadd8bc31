/*
 * Evaluates its context child mediators in list order and returns true as soon as one of them
 * returns true, skipping the rest. Otherwise, including when there are no children, it returns
 * false. The start and end of processing are logged.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes(
	{ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class ContextMediator extends AbstractListMediator
{
	// Initialize our logger
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ContextMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
	
	private static PGLogger logger = LOG_RES.logger();

	@Override
	public boolean mediate(MessageContext synCtx)
	{
		// Because the result starts as false, an empty child list yields false.
		boolean result = false;
		
		if (logger.isTraceEnabled())
		{
			logger.traceString("Processing Context Mediator");
		}
		
		//loop to execute each of the context mediators until one returns true
		Iterator iter = mediators.iterator();
		while (iter.hasNext())
		{
			Mediator m  = (Mediator)iter.next();
			result = m.mediate(synCtx);
			
			// Later children never run once one matches, so list order decides which child gets to
			// match first.
			if (result)
				break;
		}
		
		if (logger.isDebugEnabled())
		{
			logger.traceString("End of processing of Context Mediator");
		}

		return result;
	}

}

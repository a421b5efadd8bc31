/*
 * Runs its child mediators as a logical OR. Each child is mediated in list order until one returns
 * true, and that value is returned. With no children, or when no child returns true, the result is
 * false. Trace-level messages mark the start and end of processing.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes(
{ServiceType.SOAP, ServiceType.ODATA, ServiceType.REST})
public class ContentMediator extends AbstractListMediator
{
	// Initialize our logger
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ContentMediator.class, ILoggerProvider.LoggingFacility.ROUTING);

	private static PGLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx)
	{
		// Because the result starts as false, an empty child list reports no match.
		boolean result = false;

		if (logger.isTraceEnabled())
		{
			logger.traceString("Processing Content Mediator");
		}

		//loop to execute each of the child mediators until one returns true
		Iterator iter = mediators.iterator();
		while (iter.hasNext())
		{
			Mediator m = (Mediator) iter.next();
			result = m.mediate(synCtx);
			// Children after the first one that returns true are not run.
			if (result)
			{
				break;
			}

		}

		if (logger.isTraceEnabled())
		{
			logger.traceString("End of Processing Content Mediator");
		}

		return result;
	}

}

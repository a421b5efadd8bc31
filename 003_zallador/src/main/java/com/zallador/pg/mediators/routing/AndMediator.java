/*
 * Runs its child mediators as a logical AND. Each child is mediated in list order until one
 * returns false, and the last result is returned. The outcome is logged at debug level with the
 * AND mediator's name.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

@SupportedServiceTypes(
{
	ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA
})
public class AndMediator extends LogicalMediator
{
	// Initialize our logger
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			RuleMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
	
	static PGLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	
	@Override
	public boolean mediate(MessageContext synCtx)
	{
		//Assume true by default 
		boolean result = true;
		
		// Because the result starts as true, an empty child list returns true.
		Iterator it = mediators.iterator();
		
		while (it.hasNext())
		{
			Mediator m  = (Mediator)it.next();
			
			result = m.mediate(synCtx);
			
			// Children after the first false are not run, so their side effects happen only when
			// every earlier child returned true.
			if (result==false) //Short circuit the AND operation
				break;
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug("0104.0033",
					new Object[]{MediatorNames.AND_MEDIATOR.getName(), Boolean.valueOf(result)});
		}
		
		
		return result;
	}
	

}

/*
 * Bridges a routing condition into the mediator chain: mediate returns whatever the configured
 * condition's evaluate returns for the message context. With no condition set, it returns false
 * without evaluating anything.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.PGUuidStringGenerator;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes(
{ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class ConditionMediator extends AbstractMediator
{
	// Initialize our logger
	static final PGLoggingResources LOG_RES = new PGLoggingResources(
			RuleMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
	
	static PGLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	// Set through setCondition before mediation; if it is left null, this mediator always returns
	// false.
	IContextCondition condition;
		
	public void setCondition(IContextCondition condition)
	{
		this.condition = condition;
	}

	@Override
	public boolean mediate(MessageContext synCtx)
	{
		boolean result = false;
		
		if (condition != null)
		{
			if (logger.isTraceEnabled())
			{
				logger.traceString("Processing Condition Mediator");
			}
			
			// The condition's result is returned unchanged.
			result = condition.evaluate(synCtx);
		}
		
		return result;
	}
}

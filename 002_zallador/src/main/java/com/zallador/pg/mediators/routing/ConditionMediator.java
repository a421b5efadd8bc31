/*
 * Wraps a single IContextCondition as a mediator. mediate passes the incoming message context to
 * the condition's evaluate and returns its verdict, all inside a MediatorTracer that
 * try-with-resources closes on every exit. The condition must be set beforehand through
 * setCondition. If none has been set, mediate returns false without evaluating anything, so the
 * enclosing flow stops.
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

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * The Condition Mediator
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA})
public class ConditionMediator extends AbstractMediator 
{
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ConditionMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    protected static ILogger logger = LOG_RES.logger();
    
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	// Null until setCondition is called, and mediate treats null as a failed condition.
	IContextCondition condition;
    
    /**
     * @param condition condition to evaluate
     */
    public void setCondition(IContextCondition condition) 
    {
		this.condition = condition;
	}

    
	/**
	 * @param synCtx MessageContext
	 * @return boolean
	 */
	@Override
    public boolean mediate(MessageContext synCtx)
    {
		boolean result = false;
		// Closing the tracer in try-with-resources ends the trace even when evaluate throws. That
		// exception still propagates to the caller.
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ConditionMediator.class.getSimpleName()))
    	{
	    	if (condition != null)
	    	{
	                if (logger.isTraceEnabled())	                	
	                	logger.traceString("Processing Condition Mediator");                	
	                          
	    		result = condition.evaluate(synCtx);
	    	}
    	}
    	
	    return result;    
    }

}

package com.zallador.pg.mediators.routing;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * A LogicalMediator that provides logical OR functionality.
 * Each child mediator is evaluated and as soon as one of them returns 'true'
 * this OR mediator returns 'true' as well; otherwise it returns 'false'.
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class OrMediator extends LogicalMediator {

	static final PGLoggingResources LOG_RES =
			new PGLoggingResources(RuleMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
	static PGLogger logger = LOG_RES.logger();

	
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zallador.pg.mediators.routing.LogicalMediator#mediate(org.apache.synapse.MessageContext
	 * )
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean result = false;

		Mediator m;

		// iterate and evaluate the child mediators until one returns 'true'
		Iterator it = this.mediators.iterator();
		// Stops at the first child that returns true, so later children are never mediated and
		// their side effects do not happen; an empty child list yields false.
		while (it.hasNext()) {
			m = (Mediator) it.next();

			result = m.mediate(synCtx);
			if (result == true) {
				break;
			}
		}

		// Logs only the final result, not which child produced it.
		if (logger.isDebugEnabled()) {
			logger.debug("0104.0033",
					new Object[] {MediatorNames.OR_MEDIATOR.getName(),
								  result});
		}

		return result;
	}
}

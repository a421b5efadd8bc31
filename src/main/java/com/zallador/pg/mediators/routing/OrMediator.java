/*
 * Combines its child mediators with a short-circuit logical or, running each against the message
 * in list order until one returns true. Children after the first true are never run, so any
 * changes they would make to the message happen only when every earlier child returned false.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

/**
 * Or mediator assumes that the enclosing mediators are connected via a logical row “or”.
 * 
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK,
  ServiceType.REST, ServiceType.ODATA})
public class OrMediator extends LogicalMediator {

  /**
   * Resources used from within the class
   */
  static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediator.class,
                                                  PGLoggingResources.LoggingFacility.MEDIATORS);

  /** Journal logger handle */
  static WmJournalLogger logger = LOG_RES.logger();

	/** Generates correlation IDs*/
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx) {
		// With no children the loop never runs and the result stays false; otherwise it holds the
		// answer of the last child that ran.
		boolean result = false;
		for (Iterator mediatorRun = mediators.iterator(); mediatorRun
				.hasNext();) {
			Mediator m = (Mediator) mediatorRun.next();
			result = m.mediate(synCtx);
			if (result) break;
		}
		// The logged result carries the message's correlation ID, so the outcome can be traced per
		// request.
		if (logger.isDebugEnabled()) {
			logger.debug("0070.0149", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), MediatorNames.OR_MEDIATOR.getName(), result} );
		}      	
		return result;
	}

}

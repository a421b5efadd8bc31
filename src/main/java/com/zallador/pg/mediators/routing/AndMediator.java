/*
 * Runs its child mediators in order as a logical AND, stopping at the first child that returns
 * false. An empty child list gives true. When debug logging is on, the combined result is logged
 * with the message's correlation ID.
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

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class AndMediator extends LogicalMediator {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean result = true;
        Iterator it = mediators.iterator();
        while (it.hasNext()) {
            Mediator m = (Mediator)it.next();
            // The child is always called before result is tested, but the break below means
            // children after the first false are never run.
            result = m.mediate(synCtx) && result;
            if (!result) {
                break;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("0070.0149", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(synCtx), MediatorNames.AND_MEDIATOR.getName(), result });
        }
        return result;
    }
}

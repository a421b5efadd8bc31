/*
 * Tries its child mediators in order and returns true at the first one that matches, so the
 * earliest child in the list takes priority. If no child matches or the list is empty, it returns
 * false. A trace entry is written on entry and the final result is logged at debug level, both
 * tagged with the message's correlation ID.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.evaluate.consumer.identifier.checkers.HostNameChecker;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.ODATA, ServiceType.REST })
public class ContentMediator extends AbstractListMediator {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(HostNameChecker.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    private static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    /**
     * Runs the child mediators until one of them matches the given message
     *
     * @param synCtx
     *            the current message
     * @return true if a child mediator matched
     */
    public boolean mediate(MessageContext synCtx) {
        boolean result = false;

        if (logger.isTraceEnabled()) {
            logger.trace("0070.0144", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(synCtx), "", MediatorNames.ROUTING_CONTENT_BASED.getName() });
        }

        Iterator iter = mediators.iterator();
        while (iter.hasNext()) {
            Mediator m = (Mediator)iter.next();
            // Each child's result overwrites the previous one, so after the loop result is true
            // only if some child matched; e.g. children returning false, true, false stop at the
            // second with true and the third never runs.
            result = m.mediate(synCtx);
            if (result)
                break;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("0070.0148", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(synCtx), MediatorNames.ROUTING_CONTENT_BASED.getName(), result });
        }

        return result;
    }

}

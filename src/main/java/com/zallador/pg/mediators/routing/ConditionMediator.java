/*
 * Wraps a single IContextCondition as a mediator, so conditions can sit in mediator lists such as
 * those in ContentMediator or AndMediator. The mediator's result is exactly the condition's
 * result, and with no condition set it returns false without logging.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA })
public class ConditionMediator extends AbstractMediator {
    static final PGLoggingResources LOG_RES = new PGLoggingResources(RuleMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    // Package-private and set through setCondition; null until configured, which makes mediate
    // return false.
    IContextCondition condition;

    /**
     * Set the condition evaluator for this mediator to evaluate
     *
     * @param condition
     */
    public void setCondition(IContextCondition condition) {
        this.condition = condition;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        boolean result = false;

        if (condition != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("0070.0144", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(synCtx), "", MediatorNames.CONDITION_MEDIATOR.getName() });
            }
            // Any exception thrown by the condition, such as a PGException from a misconfigured
            // operator, propagates out of mediate.
            result = condition.evaluate(synCtx);
        }
        return result;
    }
}

/*
 * Runs a transformation mediator as conditional error processing, at most once per message
 * context. mediate marks the context as in error execution. If no earlier run is recorded and the
 * transformation mediator reports its criteria met, it runs the child list and records the run.
 * The setter both stores the mediator and appends it to the child list, so it is what mediate
 * later executes.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

public class FaultCriteriaAll extends AbstractListMediator{

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(FaultCriteriaAll.class, ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    private static final ILogger log = LOG_RES.logger();

    BaseTransformationMediator transformationMediator;

    public BaseTransformationMediator getTransformationMediator() {
        return transformationMediator;
    }

    public void setTransformationMediator(BaseTransformationMediator transformationMediator) {
        this.transformationMediator = transformationMediator;
        // Each call appends, so setting twice leaves both mediators in the list.
        getList().add(transformationMediator);
    }

    public boolean isCriteriaSatisfied(MessageContext synCtx) {
        return transformationMediator.isCriteriaSatisfied(synCtx);
    }

    public boolean mediate(MessageContext synCtx) {

        try(final GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer("conditionalErrorProcessing")) {
            LOG_RES.logger().debugString(() -> "CEP condition Evaluation started");
            synCtx.setProperty("pg.error.execution", "true");
            // This guard, together with the flag set after mediation, stops the list from running
            // again on the same context. An unsatisfied criterion sets no flag, so a later call
            // evaluates it again.
            if (synCtx.getProperty("pg.errorCriterai.executed") == null) {
                if (isCriteriaSatisfied(synCtx)) {
                    super.mediate(synCtx);
                    if (log.isDebugEnabled()) {
                        log.debug("0070.0156", new Object[]{((GatewayMessageContext) synCtx).getServiceNameWithVersion()});
                    }
                    synCtx.setProperty("pg.errorCriterai.executed", "true");
                }
            }
            LOG_RES.logger().debugString(() -> "CEP condition Evaluation  finished");
            tracer.output("Result", () -> "SUCCESS");
            // Returns true and traces SUCCESS whatever the child list returned.
            return true;
        }
    }
}

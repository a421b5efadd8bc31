/*
 * Runs the mashup's composition steps in the order of policyActionKeys. Each key is looked up in
 * the runtimePolicyManager bean, which is fetched from the configuration provider on every call.
 * Keys with no action behind them are skipped without logging. The first action whose run returns
 * false stops the loop and makes this mediator return false. The CURRENT_AGGREGATOR property is
 * cleared only when every step has finished.
 */
package com.zallador.pg.mediators.mashup;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;

import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Mediator to execute all the composition steps.
 *
 *
 */
public class MashupCompositeMediator extends NamedAbstractMediator {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(MashupCompositeMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    static ILogger logger = LOG_RES.logger();

    private List<String> policyActionKeys;

    public MashupCompositeMediator(List<String> policyActionKeys) {
        this.policyActionKeys = policyActionKeys;
    }

    @Override
    public boolean mediate(MessageContext messageContext) {
        try (GatewayTracer.MediatorTracer ignored = new GatewayTracer.MediatorTracer(MashupCompositeMediator.class.getSimpleName())) {
            IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) ConfigProvider.getInstance()
                .getBeanProvider().getBean("runtimePolicyManager");
            for (String policyAction : policyActionKeys) {
                IPolicy runtimePolicyAction = runtimePolicyManager.getRuntimePolicyAction(policyAction);
                if (runtimePolicyAction != null) {
                    logger.debugString(
                        () -> "MashupComposition . Executing compostion step:" + runtimePolicyAction.getName());
                    boolean run = runtimePolicyAction.run(messageContext);
                    if (!run) {
                        // Returning here skips the reset below, so an aggregator configuration set
                        // by an earlier step stays on the context.
                        return false;
                    }
                }
            }
            // Reset the current aggregator
            messageContext.setProperty(MashupAggregatorMediator.CURRENT_AGGREGATOR,null);
        }
        // Also reached with an empty key list, in which case only the aggregator property is
        // cleared.
        return true;
    }
}

package com.zallador.pg.mediators.custom.extension;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.mediators.routing.LogicalMediator;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * <p><b>Title:</b><br></br> - CustomVariablesMediator </p>
 */
public class CustomVariablesMediator extends NamedAbstractMediator {

    /**
     * Logging resources.
     */
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(CustomVariablesMediator.class,
                            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Shared by every instance of the mediator.
     */
    private static ILogger logger = LOG_RES.logger();

    /**
     * List of anonymous variables configured.
     */
    private Map<String, String> customVariablesMap;

    /**
     * User defined name spaces.
     */
    private Map<String, String> nsMap;

    /**
     * Is this variable transform part of fault handling flow.
     */
    private boolean isFaultHandling = false;

    /**
     * The logical mediator to be used to evaluate condition
     */
    private LogicalMediator logicalMediator;

    public LogicalMediator getLogicalMediator() {
        return logicalMediator;
    }

    public void setLogicalMediator(LogicalMediator logicalMediator) {
        this.logicalMediator = logicalMediator;
    }

    /**
     * Mediates the message to set up the variables configured as Custom Variables
     *
     * @param synCtx
     * @return
     */
    @Override
    public boolean mediate(MessageContext synCtx) {
        try (final GatewayTracer.MediatorTracer tracer = this.createTracer()) {

            // Create Variables to perform the realization of variables.
            final Variables variables = VariableFactory.createVariables(nsMap, synCtx);
            // The condition is checked before the fault-handling flag is set and before any
            // variable is written. No match returns without tracing a result.
            if (!conditionCheck(synCtx, variables))
                return true;
            // Mark this variable transform is part of fault handling flow.
            variables.setFaultHandling(isFaultHandling);

            // Re set the value of the variables configured as Custom Variables
            if (customVariablesMap != null) {
                // Collected only for the trace output. Each variable is written as soon as its
                // value is resolved.
                Map<String, String> resolvedCustomVarsMap = new HashMap<>();
                for (final Map.Entry<String, String> entry : customVariablesMap.entrySet()) {
                    final String variableName = entry.getKey();
                    final String resolvedVariableValue = variables.resolveVariable(entry.getValue());
                    resolvedCustomVarsMap.put(variableName, resolvedVariableValue);
                    variables.setCustomVariable(variableName, resolvedVariableValue);
                }

                tracer.output("customContextVariables", () -> resolvedCustomVarsMap);
            }

            tracer.output("Result", () -> "SUCCESS");
            return true;
        }
    }

    /**
     * The method validates if the condition for the custom variables set or not
     *
     * @param messageContext
     * @param variables
     * @return
     */
    private boolean conditionCheck(MessageContext messageContext, Variables variables){
        // With no condition configured, or an empty one, the variables are always set.
        if(logicalMediator!=null&& !logicalMediator.getList().isEmpty()){
            try {
                boolean conditionResult = logicalMediator.mediate(messageContext);
                logger.debugString(()->"Condition result : "+conditionResult);
                return conditionResult;
            }catch(Exception e){
                logger.infoString(()->"Error occurred while validating the condition for custom extension -> " +
                "custom variables. Reason:"+e.getMessage());
                logger.debugStackTrace(()->"Error details:\n",e);
                return true;
            }
        }
        return true;
    }

    /**
     * Sets anonymous variables configured.
     *
     * @param customVariablesMap
     */
    public void setCustomVariablesMap(Map<String, String> customVariablesMap) {
        // Keeps the caller's map without copying it.
        this.customVariablesMap = customVariablesMap;
    }

    /**
     * Sets the name spaces, if any custom name spaces are set by the user.
     *
     * @param nsMap
     */
    public void setNsMap(Map<String, String> nsMap) {
        // Keeps the caller's map without copying it.
        this.nsMap = nsMap;
    }


    /**
     * Flag which holds if this is part of
     * fault handling flow.
     */
    public void setFaultHandling(boolean faultHandling) {
        isFaultHandling = faultHandling;
    }

    private GatewayTracer.MediatorTracer createTracer(){
        final LoggerState stateForCurrentThread =
                LoggingContextSupplier.getInstance().getStateForCurrentThread();

        // This check uses the policy template key, not the current span name. No new span is
        // opened inside a customPolicy template or during fault handling.
        if ("customPolicy".equals(stateForCurrentThread.getPolicyTemplateKey()) ||
                isFaultHandling)
            return new GatewayTracer.MediatorTracer();

        return new GatewayTracer.MediatorTracer("customPolicy");
    }
}

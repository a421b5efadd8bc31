/*
 * Applies a payload transformation policy to a message in layers: condition evaluation, simple
 * variable edits, template-based payload rewriting, then optional XSLT and ESB mediators. mediate
 * gathers a Variables view of the message and publishes it under the sys:variables property, so
 * the condition mediator can read it. When conditions exist, checking is enabled and none match,
 * it returns early and every later step is skipped. Each step reports inputs and outputs to a
 * GatewayTracer, and the property is cleared on every exit. isCriteriaSatisfied reuses the same
 * conditions in fault-handling mode.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.routing.LogicalMediator;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.PayloadParamConfiguration;
import com.zallador.pg.mediators.variables.transformers.PayloadTransformer;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.mediators.AbstractMediator;

public class BaseTransformationMediator extends AbstractMediator
        implements IBaseMessageContextReaderWriter {

    /**
     * Property under which the gathered Variables are shared with the condition mediator; mediate
     * clears it in its finally block.
     */
    public static final String SYS_VARIABLES_KEY = "sys:variables";
    /**
     * HTTP method value that leaves the request method unchanged; doTransformation compares it
     * ignoring case.
     */
    protected static final String CUSTOM = "CUSTOM";
    protected String policyStageKey;
    protected LogicalMediator logicalMediator;
    protected TransformationConfiguration config;

    // advanced configuration
    protected Mediator esbMediator;
    protected Mediator xsltMediator;
    /**
     * Namespace bindings passed to VariableFactory and to the reader so that namespaced
     * expressions resolve.
     */
    protected HashMap<String, String> namespaceMap = new HashMap<String, String>();
    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    BaseTransformationMediator.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
    private PayloadParamConfiguration payloadConfig;
    /**
     * When false, conditions are still evaluated and traced, but a non-match does not stop the
     * transformation.
     */
    private boolean conditionCheckDuringMediation = true;
    private String templateKey;

    @Override
    public boolean mediate(MessageContext synCtx) {
        LOG_RES.logger().debugString(() -> "Payload transformation policy started");

        try {
            GatewayTracer tracer = GatewayTracer.instance.get();
            tracer.input("stageKey", () -> policyStageKey);
            // logicalMediator and config must be set before mediate runs; an empty condition list
            // makes the transformation unconditional.
            boolean isConditionsExists = !logicalMediator.getList().isEmpty();
            boolean isTransformationConfigExists = !config.isEmptyConfig();
            boolean payloadConfigExists =
                    (payloadConfig != null && StringUtils.isNotEmpty(payloadConfig.getPayload()));
            MessageContextReader mcReader = getMessageContextReader(synCtx);
            MessageContextWriter mcWriter = getMessageContextWriter(synCtx);

            // Variables are gathered only when a condition, a simple edit or a payload template
            // exists; a policy with only advanced mediators skips straight to them.
            if (isConditionsExists || isTransformationConfigExists || payloadConfigExists) {

                // Gather all the available variables
                Variables variables = VariableFactory.getVariable(mcReader, namespaceMap, synCtx);
                // pass the variables to condition and apply mediators by adding it in the message
                // context property (sys:variables)
                synCtx.setProperty(SYS_VARIABLES_KEY, variables);

                // evaluate conditions
                boolean result = logicalMediator.mediate(synCtx);
                // The trace shows MATCH or NO MATCH only when conditions exist, otherwise NONE;
                // the condition mediator runs in both cases.
                tracer.output("Condition Evaluation Result",
                        () -> isConditionsExists ? (result ? "MATCH" : "NO MATCH")
                                : "NONE");
                if (isConditionsExists && conditionCheckDuringMediation) {
                    if (!result) {
                        tracer.output("Message", () -> "NO TRANSFORMATION");
                        tracer.output("Reason",
                                () -> "No condition(s) matched and hence transformation will not happen.");
                        // Returning true lets processing continue with the message untouched; the
                        // XSLT and ESB mediators below are skipped as well, and the finally block
                        // still clears the property.
                        return true;
                    }
                }

                // conditions matched , do the simple transformation
                if (isTransformationConfigExists) {
                    // Edits land in the Variables object first and reach the message only through
                    // writeBack on the next line.
                    doTransformation(variables, config);
                    // write it back
                    variables.writeBack(mcWriter);
                }

                // conditions matched do the complex payload transformation
                if (payloadConfigExists) {
                    // The reader gets the namespace map before the payload transformer uses it.
                    mcReader.setNamespaceMap(namespaceMap);
                    // The payload is read before and after only for tracing; getPayload yields
                    // null when the read fails.
                    String payloadBeforeTransformation = getPayload(mcReader);
                    tracer.input("payloadTransformation", () -> payloadBeforeTransformation);
                    new PayloadTransformer().transform(mcReader, mcWriter, payloadConfig, null);
                    String payloadAfterTransformation = getPayload(mcReader);
                    tracer.output("payloadTransformation", () -> payloadAfterTransformation);
                    // Both null gives false, and null to non-null gives true. Otherwise string
                    // inequality decides, so non-null to null also gives true, because
                    // equals(null) is false.
                    tracer.output("isPayloadModified", () -> {
                        if (payloadBeforeTransformation == null && payloadAfterTransformation == null) {
                            return false;
                        }
                        if (payloadBeforeTransformation == null && payloadAfterTransformation != null) {
                            return true;
                        }
                        return (!payloadBeforeTransformation.equals(payloadAfterTransformation));
                    });
                }
            }
            /** this is a part of the advanced configuration capture payload in case of tracer active */
            String payloadBeforeTransformation = getPayload(mcReader);

            // advanced transformations - XSLT Mediator
            if (xsltMediator != null) {
                // XSLT runs before the ESB mediator, so the ESB mediator sees the XSLT output; the
                // return values of both are ignored.
                xsltMediator.mediate(synCtx);
            }

            // advanced transformations - ESB Mediator
            if (esbMediator != null) {
                esbMediator.mediate(synCtx);
            }
            String payloadAfterTransformation = getPayload(mcReader);
            // Trace entries for the advanced step are written only when tracing is active and at
            // least one advanced mediator is set, though the payload is read in every case.
            if (tracer.isActive() && (xsltMediator != null || esbMediator != null)) {
                tracer.input("advancedTransformationPayload", () -> payloadBeforeTransformation);
                tracer.output("advancedTransformationPayload", () -> payloadAfterTransformation);
                tracer.output("isPayloadModified", () -> {
                    if (payloadBeforeTransformation == null && payloadAfterTransformation == null) {
                        return false;
                    }
                    if (payloadBeforeTransformation == null && payloadAfterTransformation != null) {
                        return true;
                    }
                    return (!payloadBeforeTransformation.equals(payloadAfterTransformation));
                });
            }
            tracer.output("Result", () -> "SUCCESS");
            return true;
        } catch (Exception e) {
            // Any failure is logged with its message and rethrown wrapped in a SynapseException
            // carrying the same message.
            Object[] inParams = {e.getMessage()};
            LOG_RES.logger().error("0103.0071", inParams, e);
            throw new SynapseException(e.getMessage(), e);
        } finally {
            LOG_RES.logger().debugString(() -> "Payload transformation policy finished");
            // Runs on every exit path, including the no-match return and exceptions, so later
            // mediators see no stale variables.
            synCtx.setProperty(SYS_VARIABLES_KEY, null);
        }
    }


    /**
     * Swallows read errors and returns null, so tracing never makes the transformation fail.
     */
    private String getPayload(MessageContextReader reader) {
        try {
            return reader.getPayload();
        } catch (Exception e) {
            LOG_RES.logger().debugString(() -> "Unable to read payload");
        }
        return null;
    }

    /**
     * Additions and modifications are applied before removals, so a variable that is both set and
     * removed ends up removed.
     */
    protected void doTransformation(Variables variables, TransformationConfiguration config) {
        // 1. process addOrModify
        List<TransformationConfiguration.Pair> addOrModifyConfig = config.getAddOrModifyConfig();
        for (TransformationConfiguration.Pair addOrModifyPair : addOrModifyConfig) {
            variables.setValue(addOrModifyPair.getVariable(), addOrModifyPair.getValue());
        }
        // 2. process remove
        List<String> removeConfig = config.getRemoveConfig();
        for (String removeVar : removeConfig) {
            variables.remove(removeVar);
        }
        // 3. set rest configuration
        String httpMethod = config.getHttpMethod();
        // A null method or CUSTOM leaves the method as it was.
        if (httpMethod != null && !CUSTOM.equalsIgnoreCase(httpMethod)) {
            variables.setHttpMethod(httpMethod);
        }
        String statusCode = config.getStatusCode();
        if (statusCode != null) {
            // The status code and message are configured as expressions and resolved through
            // getValue before being set.
            variables.setStatusCode(variables.getValue(statusCode));
        }
        String statusMessage = config.getStatusMessage();
        if (statusMessage != null) {
            variables.setStatusMessage(variables.getValue(statusMessage));
        }

    }

    /**
     * Fault-handling entry point: with no conditions the criterion holds. Otherwise new Variables
     * in fault-handling mode are published under sys:variables, and the condition mediator
     * decides.
     */
    public boolean isCriteriaSatisfied(MessageContext synCtx) {
        try {
            if (logicalMediator.getList().isEmpty()) {
                return true;
            }

            Variables variables = VariableFactory.createVariables(namespaceMap, synCtx);
            variables.setFaultHandling(true);
            synCtx.setProperty(SYS_VARIABLES_KEY, variables);

            return logicalMediator.mediate(synCtx);
        } catch (Exception e) {
            Object[] inParams = {e.getMessage()};
            LOG_RES.logger().error("0103.0071", inParams, e);
            throw new SynapseException(e.getMessage(), e);
        }
    }

    public LogicalMediator getLogicalMediator() {
        return logicalMediator;
    }

    public void setLogicalMediator(LogicalMediator logicalMediator) {
        this.logicalMediator = logicalMediator;
    }

    public TransformationConfiguration getConfig() {
        return config;
    }

    public void setConfig(TransformationConfiguration config) {
        this.config = config;
    }

    public Mediator getEsbMediator() {
        return esbMediator;
    }

    public void setEsbMediator(Mediator esbMediator) {
        this.esbMediator = esbMediator;
    }

    public Mediator getXsltMediator() {
        return xsltMediator;
    }

    public void setXsltMediator(Mediator xsltMediator) {
        this.xsltMediator = xsltMediator;
    }


    @Override
    public String getPolicyStageKey() {
        return this.policyStageKey;
    }

    public void setPolicyStageKey(String policyStageKey) {
        this.policyStageKey = policyStageKey;
    }

    public void setPolicyTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    /**
     * Returns the live map, so bindings that callers add here are used by later mediate calls.
     */
    public HashMap<String, String> getNamespaceMap() {
        return namespaceMap;
    }

    public void setPayloadConfig(PayloadParamConfiguration payloadConfig) {
        this.payloadConfig = payloadConfig;
    }

    public void setConditionCheckDuringMediation(boolean conditionEvaluationDuringMediate) {
        this.conditionCheckDuringMediation = conditionEvaluationDuringMediate;
    }
}

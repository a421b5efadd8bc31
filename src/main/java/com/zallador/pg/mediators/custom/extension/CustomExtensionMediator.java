/*
 * Runs a configured custom extension (an HTTP callout, an ESB invocation, messaging, or an AWS
 * Lambda call) against a private in-memory copy of the caller's message, then optionally maps the
 * result back into the caller's message. mediate derives a flow name from the thread's stage key
 * and checks the optional condition. It then fills the in-memory context through the request
 * transformations, picks a runtime by configuration key, and executes it. If a response
 * transformation is configured, it writes the result into the caller's context for that same flow.
 * The namespace map is shared by the condition check, the request reader and the response reader.
 */
package com.zallador.pg.mediators.custom.extension;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.IBaseMessageContextReaderWriter;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.mediators.custom.extension.callout.AWSLambdaCallout;
import com.zallador.pg.mediators.custom.extension.callout.HTTPCallout;
import com.zallador.pg.mediators.custom.extension.callout.model.AWSLambdaCalloutConfig;
import com.zallador.pg.mediators.custom.extension.callout.model.ExternalCallout;
import com.zallador.pg.mediators.custom.extension.callout.model.ICustomExtensionRuntimeConfig;
import com.zallador.pg.mediators.custom.extension.esb.InvokeESBRuntime;
import com.zallador.pg.mediators.custom.extension.messaging.MessagingRuntime;
import com.zallador.pg.mediators.custom.extension.response.ResponseTransformConfig;
import com.zallador.pg.mediators.custom.extension.response.ResponseTransformation;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.routing.LogicalMediator;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.mediators.variables.transformers.ITransformer;
import com.zallador.pg.metrics.ComponentMetrics;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimePolicyUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.synapse.MessageContext;

/**
 * <p><b>Title:</b><br></br> - CustomExtensionMediator </p>
 */
public class CustomExtensionMediator extends NamedAbstractMediator implements IBaseMessageContextReaderWriter {

    /**
     * Logging resources.
     */
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(CustomExtensionMediator.class,
                            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    /**
     * Static logger shared by every instance; its resources come from the gateway-commons logging
     * facility.
     */
    private static ILogger logger = LOG_RES.logger();
    /**
     * policy stage key
     */
    private String policyStageKey;

    /**
     * The configuration to be used by custom extension. This configuration is static and will be read from the
     * policy flows
     */
    private ICustomExtensionRuntimeConfig config;


    /**
     * The configuration to be used by custom extension response transformation.
     * This configuration is static and will be read from the
     * policy flows
     */
    private ResponseTransformConfig responseTransformation;

    /**
     * The logical mediator to be used to evaluate condition
     */
    private LogicalMediator logicalMediator;

    /**
     * Resolve Variables
     */
    private boolean resolveVariables;

    /**
     * Returns the condition holder consulted by conditionCheck; null or an empty list means the
     * extension always runs.
     */
    public LogicalMediator getLogicalMediator() {
        return logicalMediator;
    }

    public void setLogicalMediator(LogicalMediator logicalMediator) {
        this.logicalMediator = logicalMediator;
    }

    /**
     * The list of transformations for the request (which will be executed against request payload)
     */
    private List<ITransformationConfig> requestTransformationConfigs = new ArrayList<ITransformationConfig>();

    /**
     * Keeps its own copy of the list, so later edits to the caller's list do not change which
     * transformations run; a null argument fails in the ArrayList constructor.
     */
    public void setRequestTransformationConfigs(List<ITransformationConfig> requestTransformationConfigs) {
        this.requestTransformationConfigs = new ArrayList<>(requestTransformationConfigs);
    }

    /**
     * A null value means the callout result is never mapped back into the caller's message.
     */
    public void setResponseTransformation(ResponseTransformConfig responseTransformation) {
        this.responseTransformation = responseTransformation;
    }

    /**
     * The Common name space map which all the transformation configs use. The key is the prefix and value is the
     * namespace URI
     */
    private Map<String, String> namespaces = new HashMap<>();

    /**
     * <p>Instantiate the custom extension with the provided configuration.</p>
     *
     * @param cfg
     */
    public CustomExtensionMediator(ICustomExtensionRuntimeConfig cfg) {
        // The configuration's key (see getConfigKey) decides which runtime getRuntime builds and
        // which cast the variable-resolution branch applies.
        this.config = cfg;
    }

    /**
     * <p>Mediates the message. It evaluates the configured condition and, if it matches, creates an appropriate
     * runtime and processes the request through it. If there is a response transform configured then it is applied
     * to the original message. If there is no response transform then the original message is left as is.</p>
     *
     * @param messageContext
     * @return
     */
    @Override
    public boolean mediate(MessageContext messageContext) {
        // Try-with-resources closes the tracer on every return and on the rethrow from the ESB
        // fault path.
        try (final GatewayTracer.MediatorTracer tracer = this.createTracer()) {
            LoggerState state = LoggingContextSupplier.getInstance().getStateForCurrentThread();
            String stageKey = state.getStageKey();
            String flow = getFlowFromStageKey(stageKey, messageContext);
            // Stores the derived flow, not the raw stage key, so getPolicyStageKey reports a flow
            // name such as responseProcessing.
            this.setPolicyStageKey(flow);
            // The reader/writer is looked up by bean name on every call, not cached on the
            // instance.
            IBaseMessageContextReaderWriter contextReaderWriter =
                    (IBaseMessageContextReaderWriter) ConfigProvider.getInstance().getBeanProvider().getBean
                            ("messageContextReaderWriter");
            // Reader over the caller's message for the derived flow; every request transformation
            // uses it as its source.
            MessageContextReader inMessageContextReader = contextReaderWriter.getMessageContextReader
                    (messageContext, flow);

            // A failed condition still returns true, so the mediation chain continues and only
            // this extension is skipped.
            if(!conditionCheck(messageContext, contextReaderWriter, flow)){
                tracer.output("Message", () -> "NO EXECUTION");
                tracer.output("Reason", ()->"No condition(s) matched and hence the policy execution will not " +
                        "happen.");
                tracer.output("Result",()->"SUCCESS");
                return true;
            }
            logger.debugString(() -> "Started execution of custom extension at stage " + stageKey);
            /*
             * create an in memory message context which we will be used by custom extension runtime and to prepare the
             * response
             */
            RestMessageContext newMessageContext = new RestMessageContext();
            // The fresh context gets the caller's service and URL parts, which runtimes working on
            // it may need; nothing else is copied.
            newMessageContext.setParticpatingAPIContext(true);
            newMessageContext.setService(((GatewayMessageContext) messageContext).getService());
            newMessageContext.setProperty("client.request.url-parts",
                    messageContext.getProperty("client.request.url-parts"));
            // Sets the prefixes that request transformations can use in expressions; the response
            // reader gets the same map later.
            inMessageContextReader.setNamespaceMap(namespaces);
            // Request transformations always write under requestPayloadProcessing of the in-memory
            // context, whatever flow was derived.
            MessageContextWriter customPolicyRequestWriter = new MessageContextRestWriter
                    ("requestPayloadProcessing", newMessageContext);
            // The raw stage key is passed here, and the flow derived from it for the ESB runtime.
            ICustomExtensionRuntime runtime = getRuntime(this.config.getConfigKey(), newMessageContext, stageKey, flow);
            // Records the call start time and attaches the data to the current service invoke
            // event before runtime selection; the end time is set after execution.
            ExternalCallData eventData = new ExternalCallData();
            ExternalCallDataHelper.setCallStartTime(eventData, new DateRange().now());
            ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
            sie.addExternalCallData(eventData);
            // Execute and handle faults


            if (runtime == null) {
                // Reached when the configuration key matches none of the four constants in
                // getRuntime; the step still reports SUCCESS.
                logger.traceString("Runtime for the custom extension execution cannot be determined");
                tracer.output("Message", () -> "NO EXECUTION");
                tracer.output("Reason", ()->"Runtime for the custom extension execution cannot be determined.");
                tracer.output("Result",()->"SUCCESS");
                return true;
            }
            // The try wraps the whole loop, so the first failing transformation skips all later
            // ones; the failure is only logged at debug level, and the runtime still executes.
            try {
                for (ITransformationConfig config : requestTransformationConfigs) {
                    ITransformer transformer = RuntimePolicyUtils.getTransformer(config);
                    transformer.transform(inMessageContextReader, customPolicyRequestWriter, config,
                            new AggregatorConfiguration.Builder().buildEmptyAggregator());
                }
            } catch (Exception e) {
                logger.debugStackTrace(() -> "Error occurred while processing the request configuration for Custom extension.Reason"
                        , e);
            }

            try {
                // Variable resolution builds a new configuration for each message and leaves
                // this.config untouched, so the unresolved template is reused on the next call.
                if (resolveVariables) {
                    final Variables variables = VariableFactory.createVariables(messageContext);
                    // Key comparison ignores case, matching getRuntime, so the cast below matches
                    // the runtime that was selected.
                    if (CustomExtensionConstants.AWS_LAMBDA.equalsIgnoreCase(this.config.getConfigKey())) {
                        AWSLambdaCalloutConfig awsConfig = (AWSLambdaCalloutConfig) this.config;

                        // Only the function name is resolved; region, credentials, invocation type
                        // and client configuration are copied unchanged.
                        String resolvedAwsFnName = variables.resolveVariable(awsConfig.getFunctionName());
                        tracer.input("awsFnNameAfterVarResolution", () -> resolvedAwsFnName);

                        AWSLambdaCalloutConfig resolvedAwsConfig = new AWSLambdaCalloutConfig.Builder()
                                .withFunctionNameValue(resolvedAwsFnName)
                                .withInvocationTypeValue(awsConfig.getInvocationType())
                                .withRegionValue(awsConfig.getRegion())
                                .withAccessKeyIdValue(awsConfig.getAccessKeyId())
                                .withSecretAccessKeyValue(awsConfig.getSecretAccessKey())
                                .withClientConfigurationValue(awsConfig.getClientConfiguration())
                                .build();

                        // Executes with the per-message resolved configuration rather than the
                        // stored one.
                        runtime.execute(resolvedAwsConfig, messageContext);
                    } else if (CustomExtensionConstants.EXTERNAL_ENDPOINT.equalsIgnoreCase(this.config.getConfigKey())) {
                        ExternalCallout externalCallout = (ExternalCallout) this.config;

                        // Only the endpoint URL is resolved; timeouts, SSL, credentials, path
                        // parameters, HTTP method and namespaces come from the stored callout.
                        String resolvedEndpointUrl = variables.resolveVariable(externalCallout.getEndpointurl());
                        tracer.input("endpointUrlAfterVarResolution", () -> resolvedEndpointUrl);

                        ExternalCallout resolvedExternalCalloutConfig = new ExternalCallout.Builder()
                                .withEndpointURIValue(resolvedEndpointUrl)
                                .withTimeOuts(externalCallout.getTimeouts())
                                .withSSLConfigValue(externalCallout.getSslConfig())
                                .withCredentials(externalCallout.getCredentials())
                                .withPathParameterConfiguration(externalCallout.getPathParameterConfiguration())
                                .withHTTPMethodValue(externalCallout.getEndpoint().getHttpMethod().toString())
                                .withNameSpace(externalCallout.getNameSpaceMap())
                                .build();

                        runtime.execute(resolvedExternalCalloutConfig, messageContext);
                    } else {
                        // The messaging and ESB keys take no resolution step even when
                        // resolveVariables is set.
                        runtime.execute(this.config, messageContext);
                    }
                } else {
                    // With resolution off, any variable placeholders in the stored configuration
                    // reach the runtime as written.
                    runtime.execute(this.config, messageContext);
                }
            } catch (Exception e) {
                logger.debugStackTrace(() -> "Error occurred while executing the Custom extension.Reason", e);
                // ESB failures write a status to the caller's message and propagate the exception;
                // failures of every other runtime are absorbed below and mediation goes on.
                if (runtime instanceof InvokeESBRuntime) {
                    ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.INTEGRATION_SERVER);
                    MessageContextWriter inMessageContextWriter =
                            contextReaderWriter.getMessageContextWriter(messageContext, flow);
                    // The status comes from the caller's context properties; for example, with no
                    // code and no message set, it writes 500 with the standard reason text for
                    // 500.
                    Integer statusCode = (Integer) messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                    String statusMessage = (String) messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
                    inMessageContextWriter.writeStatus(statusCode != null ? statusCode : 500,
                            (statusMessage != null) ? statusMessage : HttpStatus.getStatusText(
                                    statusCode != null ? statusCode : 500));
                    tracer.output("Result", ()->"FAILURE");
                    tracer.output("Reason",()-> statusMessage);
                    // Rethrowing ends mediate here, so the end time, the response transformation
                    // and the success trace are skipped.
                    throw e;
                }

                // All non-ESB runtime failures count against the AWS configuration component,
                // whichever runtime failed.
                ComponentMetrics.incrementErrorCount(ComponentMetrics.Component.AWS_CONFIGURATION);
                // Marks the in-memory context with 500 only if the runtime did not set a status
                // before failing; execution continues to the response step.
                handleHttpRsp(newMessageContext, true);
            }
            if (logger.isTraceEnabled())
                logger.traceString("MessageContext after runtime execution: " + newMessageContext);

            // End time is set whether or not the runtime failed, unless the ESB branch rethrew.
            ExternalCallDataHelper.setCallEndTime(eventData, new DateRange().now());
            // Without a response transformation, the in-memory context is discarded and the
            // caller's message is unchanged by the callout.
            if (responseTransformation != null) {
                MessageContextReader customPolicyResponseReader =
                        new MessageContextRestReader("responseProcessing", newMessageContext);
                customPolicyResponseReader.setNamespaceMap(namespaces);
                MessageContextWriter inMessageContextWriter =
                        contextReaderWriter.getMessageContextWriter(messageContext, flow);

                // Defaults the in-memory status to 200 when none is set; after the error path it
                // is already 500, so this leaves it alone.
                handleHttpRsp(newMessageContext, false);
                try {
                    // Reads from the in-memory context under responseProcessing and writes into
                    // the caller's context for the derived flow, e.g. postProcessing during fault
                    // handling.
                    new ResponseTransformation(flow).transform(
                            customPolicyResponseReader, inMessageContextWriter, responseTransformation,
                            new AggregatorConfiguration.Builder().buildEmptyAggregator());
                } catch (Exception e) {
                    // Both fault flags are set on the current service invoke event before
                    // returning false.
                    ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().setServiceFault
                            (true);
                    ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().setProcessingFault
                            (true);
                    logger.debugStackTrace(
                            () -> "Error occurred while processing the response configuration for Custom extension.Reason"
                            , e);
                    tracer.output("Result", ()->"FAILURE");
                    tracer.output("Reason",()-> e.getMessage());
                    // Returning false stops the mediation chain, unlike every other exit of this
                    // method.
                    return false;
                }
            }
            // Reached after a successful run, after non-ESB runtime failures, and when the runtime
            // selector found no runtime only if it did not return earlier.
            logger.debugString(() -> "Completed execution of custom extension at stage " + stageKey);
            tracer.output("Result",()->"SUCCESS");
            return true;
        }
    }

    /**
     * <p>The methods validates if the condition for the custom extension is met or not</p>
     *
     * @param messageContext
     * @param contextReaderWriter
     * @param flow flow type
     * @return
     */
    private boolean conditionCheck(MessageContext messageContext, IBaseMessageContextReaderWriter contextReaderWriter, String flow) {

        // A condition is evaluated only when the logical mediator exists and holds at least one
        // entry; otherwise the NONE branch below runs.
        if(logicalMediator!=null&& !logicalMediator.getList().isEmpty()){
            MessageContextReader mcReader = contextReaderWriter.getMessageContextReader(messageContext,flow);
            try {
                // Builds variables from the caller's message for this flow and stores them under
                // sys:variables before the logical mediator runs.
                Variables variables = VariableFactory.getVariable(mcReader, namespaces,
                        messageContext);
                messageContext.setProperty("sys:variables", variables);
                // The logical mediator's boolean return is taken as the condition result.
                boolean conditionResult = logicalMediator.mediate(messageContext);
                logger.debugString(()->"Condition result : "+conditionResult);
                GatewayTracer.instance.get().output("Condition Evaluation Result",()-> conditionResult ?
                        "MATCH" : "NO MATCH");
                return conditionResult;
            }catch(Exception e){
                logger.traceString("Error occurred while validating the condition for Custom extension. Reason"+e);
                // An error while evaluating the condition lets the extension run, and it is logged
                // only at trace level.
                return true;
            }
        }
        // Without conditions the trace records NONE and the extension runs.
        GatewayTracer.instance.get().output("Condition Evaluation Result",()-> "NONE");
        return true;
    }

    /**
     * Create a response message and set the HTTP code that will be returned.
     *
     * @param messageContext
     * @param isError
     */
    private void handleHttpRsp(RestMessageContext messageContext, boolean isError) {
        // An existing status code is never overwritten; only a missing one gets the default.
        if (messageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null) {
            int rsp = 200;
            if (isError) {
                rsp = 500;
            }
            // Stores 500 when isError is true and 200 otherwise.
            messageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, rsp);
        }
    }

    /**
     * Method to get the appropriate runtime based on the configuration type
     *
     * @param key          the type of the runtime implementation
     * @param context      the message context
     * @param currentStage the current stage for which the message context is given
     * @return the runtime or null if the implementation configuration type is not supported
     */
    private ICustomExtensionRuntime getRuntime(String key, RestMessageContext context, String currentStage, String flow) {
        // Keys are compared ignoring case here, except for the ESB key.
        if (CustomExtensionConstants.EXTERNAL_ENDPOINT.equalsIgnoreCase(key)) {
            // The HTTP callout receives the raw stage key, unlike the ESB runtime, which receives
            // the derived flow.
            return new HTTPCallout(context, currentStage);
        } else if (CustomExtensionConstants.INVOKE_ESB_RUNTIME.equals(key)) {
            // The flow was derived against the caller's context, so the routing and fault checks
            // read the caller's properties, not the in-memory context's.
            return new InvokeESBRuntime(flow);
        } else if (CustomExtensionConstants.MESSAGING_RUNTIME.equalsIgnoreCase(key)) {
            // Messaging and Lambda runtimes work on the in-memory context passed in.
            return new MessagingRuntime(context);
        } else if (CustomExtensionConstants.AWS_LAMBDA.equalsIgnoreCase(key)) {
            return new AWSLambdaCallout(context);
        }
        // Null means the key matched none of the four constants, including an ESB key in a
        // different case such as "EsbServices", since that comparison uses equals.
        return null;
    }

    /**
     * Maps the current stage key to the flow whose message is read and written.
     *
     * @param stageKey
     * @param messageContext
     * @return
     */
    private String getFlowFromStageKey(String stageKey, MessageContext messageContext) {
        // Needed because a switch on a null String throws a NullPointerException.
        if (stageKey == null) {
            return "requestPayloadProcessing";
        }
        // Keys outside the listed cases fall through to the final return and map to
        // requestPayloadProcessing.
        switch (stageKey) {
            case "LMT":
            case "requestPayloadProcessing":
                return "requestPayloadProcessing";
            // IAM checks run before the payload reaches the backend, so they map to the request
            // flow as well.
            case "IAM":
                return "requestPayloadProcessing";
            case "responseProcessing":
                return "responseProcessing";
            case "responseFaultProcessing":
                // During fault handling, the presence of pg.errorProccessing on the caller's
                // context, with any value, routes writes to postProcessing; otherwise to
                // responseProcessing.
                if (messageContext.getProperty("pg.errorProccessing") != null) {
                    return "postProcessing";
                } else {
                    return "responseProcessing";
                }
            case "routing":
                // Inside routing, the flow depends on whether pg.routing.done is present: set
                // means responseProcessing, absent means requestPayloadProcessing.
                if (messageContext.getProperty("pg.routing.done") != null) {
                    return "responseProcessing";
                } else {
                    return "requestPayloadProcessing";
                }
        }
        return "requestPayloadProcessing";
    }


    /**
     * Returns the live map, so changes made through it affect later condition checks and
     * transformations.
     */
    public Map<String, String> getNamespaces() {
        return namespaces;
    }

    /**
     * Keeps the given map itself rather than a copy.
     */
    public void setNamespaces(Map<String, String> namespaces) {
        this.namespaces = namespaces;
    }

    /**
     * Holds the flow derived during the most recent mediate call on this instance, or null before
     * the first call.
     */
    @Override
    public String getPolicyStageKey() {
        return policyStageKey;
    }

    public void setPolicyStageKey(String policyStageKey) {
        this.policyStageKey = policyStageKey;
    }

    /**
     * Enables per-message resolution of the Lambda function name or the external endpoint URL.
     */
    public void setResolveVariables(boolean resolveVariables) {
        this.resolveVariables = resolveVariables;
    }

    /**
     * Names the tracer customPolicy only when the current span is not already named that;
     * otherwise it uses the default tracer constructor.
     */
    private GatewayTracer.MediatorTracer createTracer() {
        final String currentSpanName = GatewayTracer.instance.get().getCurrentSpanName();
        if ("customPolicy".equals(currentSpanName))
            return new GatewayTracer.MediatorTracer();
         else
            return new GatewayTracer.MediatorTracer("customPolicy");
    }
}

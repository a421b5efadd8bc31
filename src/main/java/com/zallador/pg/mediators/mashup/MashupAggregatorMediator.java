/*
 * Runs the aggregation step of a mashup. It publishes its configuration and advanced
 * transformation mediators on the message context, applies the configured header transformation,
 * and then decides the response body. A non-empty custom payload from the response configuration
 * wins, with its placeholders resolved against the current message. Otherwise, when aggregation is
 * on, the payloads of the step responses stored under mashup.response.variables are joined into
 * one JSON-style object keyed by step name. Every path returns true, so the sequence continues
 * whether or not a response was written.
 */
package com.zallador.pg.mediators.mashup;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.mashup.configuration.ResponseConfiguration;
import com.zallador.pg.mediators.utils.MessageContextRestReader;
import com.zallador.pg.mediators.utils.MessageContextRestWriter;
import com.zallador.pg.mediators.variables.transformation.HeaderTransformation;
import com.zallador.pg.mediators.variables.transformers.HeadersTransformer;
import com.zallador.pg.mediators.variables.transformers.PayloadTransformer;
import com.zallador.pg.rest.RestMessageContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class MashupAggregatorMediator extends NamedAbstractMediator {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(MashupCompositeMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
    static ILogger logger = LOG_RES.logger();

    /**
     * Holds the transformation and response settings; it is published as CURRENT_AGGREGATOR for
     * later code on the same message, and MashupCompositeMediator clears it after its steps.
     */
    private AggregatorConfiguration configuration;

    public static final String CURRENT_AGGREGATOR = "current_aggregator";

    private List<Mediator> advancedMediators = new ArrayList<>();

    public static final String AGGREGATOR_ADVANCED_TRANSFORMERS = "aggregator.advanced.transformers";

    /**
     * The list is stored as given, not copied, and is published on every message under
     * AGGREGATOR_ADVANCED_TRANSFORMERS.
     */
    public MashupAggregatorMediator(AggregatorConfiguration aggregatorConfiguration,
            List<Mediator> advancedTransformationMediators) {
        this.configuration = aggregatorConfiguration;
        this.advancedMediators = advancedTransformationMediators;

    }

    @Override
    public boolean mediate(MessageContext messageContext) {
        try (GatewayTracer.MediatorTracer ignored = new GatewayTracer.MediatorTracer(MashupAggregatorMediator.class.getSimpleName())) {
            logger.debugString(() -> "MashupAggregator Executing the Aggregator action");
            // Do not proceed further during step execution
            if (messageContext.getProperty("mashup.src.loaded") != null) {
                return true;
            }
            messageContext.setProperty(CURRENT_AGGREGATOR, configuration);
            // set any advanced transformation mediators
            messageContext.setProperty(AGGREGATOR_ADVANCED_TRANSFORMERS, advancedMediators);

            MessageContextRestReader restReader = new MessageContextRestReader("responseProcessing", messageContext);
            MessageContextRestWriter restWriter = new MessageContextRestWriter("responseProcessing", messageContext);
            HeadersTransformer transformer = new HeadersTransformer();
            HeaderTransformation transformationConfig = (HeaderTransformation) configuration.getTransformationConfigOfType(VariableNames.headers);
            // Header transformation failures are logged only at debug level and do not stop the
            // payload handling below.
            try {
                transformer.transform(restReader, restWriter, transformationConfig, configuration);
            } catch (Exception e) {
                logger.debugString(() -> "Exception occured " + e.getMessage());
            }

            ResponseConfiguration responseConfiguration = configuration.getResponseConfiguration();
            if (responseConfiguration == null) {
                return true;
            }
            String payload = responseConfiguration.getPayload();
            // A custom payload takes precedence: once it is written, the aggregation flag is never
            // consulted.
            if (payload != null && !payload.isEmpty()) {
                String replacedString = PayloadTransformer.replaceValues(
                    new MessageContextRestReader("responseProcessing", messageContext), payload);
                logger.debugString(() -> "MashupAggregator Setting custom response" + replacedString);
                writeResponseToContext(replacedString, messageContext);
                return true;
            }
            boolean aggregateResponses = responseConfiguration.isAggregateResponses();
            if (!aggregateResponses) {
                logger.debugString(() -> "MashupAggregator Not aggregating response.");
                return true;
            }
            //Do the aggregator action
            StringBuilder responseBuilt = new StringBuilder("{");
            Object responseProperty = messageContext.getProperty("mashup.response.variables");
            // Without the response map nothing is written, and the current message body stays as
            // it was.
            if (responseProperty != null) {
                Map<String, RestMessageContext> map = (Map<String, RestMessageContext>) responseProperty;
                logger.debugString(() -> {

                    return "";
                });
                Set<Map.Entry<String, RestMessageContext>> entries = map.entrySet();
                Object[] allEntries = entries.toArray();
                int count = allEntries.length;
                // Every entry but the last is followed by a comma, and the last is appended
                // separately, so there is no trailing comma; the order follows the map's own
                // iteration order.
                for (int i = 0; i < count - 1; i++) {
                    Map.Entry<String, RestMessageContext> entry = (Map.Entry<String, RestMessageContext>) allEntries[i];
                    buildResponse(entry, responseBuilt);
                    responseBuilt.append(",");
                }
                if (count > 0) {
                    Map.Entry<String, RestMessageContext> entry = (Map.Entry<String, RestMessageContext>) allEntries[count - 1];
                    buildResponse(entry, responseBuilt);
                }
                responseBuilt.append("}");
                logger.debugString(() -> "MashupAggregator Sending Aggregator response:" + responseBuilt.toString());
                writeResponseToContext(responseBuilt.toString(), messageContext);
            }
            return true;
        }
    }

    /**
     * Appends one quoted step name, a colon and a newline, then that step's payload, read through
     * a responseProcessing reader bound to the step's own RestMessageContext.
     */
    private void buildResponse(Map.Entry<String, RestMessageContext> entry, StringBuilder responseBuilt) {
        String key = entry.getKey();
        RestMessageContext msgCtx = entry.getValue();
        MessageContextRestReader restReader = new MessageContextRestReader("responseProcessing",
            msgCtx);
        String individualAPIPayload = restReader.getPayload();
        responseBuilt.append("\"").append(key).append("\"")
                .append(":\n")
                .append(individualAPIPayload);
    }

    /**
     * Only a successful write sets mashup_response_written to true; a failing write is logged at
     * error level and leaves the flag unchanged.
     */
    private void writeResponseToContext(String payload, MessageContext context) {
        MessageContextRestWriter restWriter = new MessageContextRestWriter("responseProcessing", context);
        try {
            restWriter.writePayload(payload);
            context.setProperty("mashup_response_written", true);
        } catch (Exception e) {
            logger.error("MashupAggregator Error occured while setting aggregator response:" + e.getMessage());
        }
    }

    public AggregatorConfiguration getConfiguration() {
        return configuration;
    }

}

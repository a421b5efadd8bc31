/*
 * Sets the outgoing request body for a mashup call and expands ${...} variable references in
 * template text. The transformation's own template takes priority and is written as a string.
 * Otherwise the aggregator's template is used and written as bytes in the gateway charset. When
 * neither yields text, the client's payload is passed through. replaceValues resolves each
 * reference through RuntimeHttpUtils against the incoming message and can be used on its own.
 */
package com.zallador.pg.mediators.variables.transformers;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.mashup.configuration.AggregatorConfiguration;
import com.zallador.pg.mediators.utils.MessageContextReader;
import com.zallador.pg.mediators.utils.MessageContextWriter;
import com.zallador.pg.mediators.variables.transformation.PayloadParamConfiguration;
import com.zallador.pg.utils.RuntimeHttpUtils;

public class PayloadTransformer implements ITransformer<PayloadParamConfiguration> {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider()
            .getLoggingResources(PayloadTransformer.class, ILoggerProvider.LoggingFacility.ROUTING);
    static ILogger logger = LOG_RES.logger();
    private final static String VAR_REFERENCE = "${";
    private final static String VAR_REFERENCE_CLOSE = "}";

    @Override
    public void transform(MessageContextReader inMc, MessageContextWriter outMc, PayloadParamConfiguration transformation,AggregatorConfiguration aggregator) throws Exception {
        String payload = transformation.getPayload();
        if(payload != null && (!payload.isEmpty())){
            String payLoadString = replaceValues(inMc,payload);
            logger.traceString("Payload transformation.Payload:"+payLoadString);
            outMc.writePayload(payLoadString);
            return;
        }

        // Reached only when the transformation has no template of its own.
        PayloadParamConfiguration payloadConfiguration = (PayloadParamConfiguration) aggregator.getTransformationConfigOfType(VariableNames.payload);
        if(payloadConfiguration == null) {
            useClientPayload(inMc, outMc);
            return;
        }

        String payloadFromAggregator = payloadConfiguration.getPayload();

        // A template that expands to an empty string counts as none and falls through to the
        // client payload.
        String payLoadString = payloadFromAggregator == null ? "" : replaceValues(inMc,payloadFromAggregator);
        if(!payLoadString.isEmpty()){
            logger.traceString("Payload transformation.Using the payload from Aggregator.");
            outMc.writePayloadObject(payLoadString.getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
        }else{
            useClientPayload(inMc, outMc);
            return;
        }
    }

    private void useClientPayload(MessageContextReader inMc, MessageContextWriter outMc) throws Exception {
        logger.traceString("Payload transformation.Using the client payload");
        String payload = inMc.getPayload();
        // The string form is preferred; the raw payload object is copied only when no string is
        // available.
        if(payload !=null) {
            outMc.writePayload(payload);
        }else {
            outMc.writePayloadObject(inMc.getPayloadObject());
        }
    }


    /**
     * Scans left to right, replacing each ${...} span with its resolved value. Example: "Hi
     * ${name}!" with name resolving to Bob finds the span at positions 3 to 9 and replaces it.
     * Searching continues from 6, finds no further reference, and the method returns "Hi Bob!".
     */
    public static String replaceValues(MessageContextReader inMt, String originalString) {
        StringBuilder inStringBuilder = new StringBuilder(originalString);
        try {
            int pos = -1;
            String varValueStr=null;
            boolean complete = false;
            int fromIndex = 0;
            int closeIndex = 0;

            for(;;) {
                //see if we have found the opening variable reference "${"
                pos = inStringBuilder.indexOf(VAR_REFERENCE, fromIndex);
                if(pos < 0) {
                    complete = true;
                    break;
                } else {
                    //see if we have found the closing variable reference "}"
                    closeIndex = inStringBuilder.indexOf(VAR_REFERENCE_CLOSE, pos);
                    if(closeIndex < 0) {
                        //No closing variable ref; done !
                        complete = true;
                    }

                    String  name = inStringBuilder.substring(pos, closeIndex + 1);
                    // The whole span, braces included, is passed to the lookup.
                    varValueStr = RuntimeHttpUtils.getVariableReplacedValue(inMt, name);
                    if(varValueStr != null) {
                        logger.traceString("Payload transformation.Replacing value for " + name + " with value " + varValueStr);
                        inStringBuilder.replace(pos, pos + name.length(), varValueStr);
                        // Searching resumes after the inserted value, so a value that itself
                        // contains ${ is never expanded again.
                        fromIndex = pos + varValueStr.length();
                    } else {
                        logger.traceString("Payload transformation.Cannot replace " + name);
                        // An unresolved reference is replaced by itself and skipped, which stops
                        // the loop from finding it again forever.
                        inStringBuilder.replace(pos, pos + name.length(), name);
                        fromIndex = pos + name.length();
                    }
                }

                if(complete) {
                    break;
                }
            }
        }catch (Exception e){
            // Any failure is only logged; the partly replaced text built so far is still returned.
            logger.errorString("Error occured while transforming payload.Reason" + e.getMessage());
        }

        return inStringBuilder.toString();
    }
}

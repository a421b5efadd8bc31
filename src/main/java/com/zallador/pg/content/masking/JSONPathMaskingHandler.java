/*
 * Masks a JSON payload in place. The content's string form and the masker's criteria go to
 * MaskingUtils.maskJson, and the result replaces the content through convertFromString, so the
 * object returned is the one passed in. A null masker returns the content untouched. Unlike a
 * quiet failure, any exception here is logged and then raised again as a RuntimeException carrying
 * the cause.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.utils.MaskingUtils;

import org.apache.synapse.MessageContext;

public class JSONPathMaskingHandler implements IPayloadMaskingHandler<String> {
    // Logging related initialization
    final static ILoggingResources LOG_RES=ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(JSONPathMaskingHandler.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    static ILogger logger=LOG_RES.logger();

    @Override
    public void handle(MessageContext messageContext, IContent content) {

    }

    @Override
    public IContent maskContent(IContent content, PayloadMasker payloadMasker) {

        if(payloadMasker==null){
            return content;
        }

        try {
            // The namespace map is not used for JSON; only the masking criteria drive maskJson.
            String maskedContent = MaskingUtils.maskJson(content.getAsString(), payloadMasker.getMaskingCriteria());
            content.convertFromString(maskedContent);
        } catch(Exception e) {
            // Errors are logged and rethrown, so an unmasked payload is never returned as masked.
            logger.errorString(() -> "Error while masking content : "+ e.getMessage());
            logger.debugStackTrace(() -> e.getMessage(), e);
            throw new RuntimeException("Error while masking content : " + e.getMessage(), e);
        }

        return content;
    }

    @Override
    public void prepateInput(PayloadMasker payloadMasker) {
        
    }

    @Override
    public String getSupportedIdentifierTypes() {
        // Reports JSONPATH as the identifier type this handler serves.
        return PayloadIdentifierTypes.JSONPATH.toString();
    }
}

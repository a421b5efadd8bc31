/*
 * Masks JSON payloads by passing the content's string form and the masker's criteria to
 * MaskingUtils.maskJson, then writing the masked string back into the same content object. A null
 * masker returns the content untouched. handle and prepateInput do nothing, and the reported
 * identifier type is JSONPath.
 */
package com.zallador.pg.content.masking;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.mediators.routing.RuleMediator;
import com.zallador.pg.utils.MaskingUtils;

import org.apache.synapse.MessageContext;

public class JSONPathMaskingHandler implements IPayloadMaskingHandler<String> {

    final static PGLoggingResources LOG_RES =
            new PGLoggingResources(RuleMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    static PGLogger logger = LOG_RES.logger();

    @Override
    public void handle(MessageContext messageContext, IContent content){
        // Nothing to do in the handle method.

    }
    
    public IContent maskContent(IContent content, PayloadMasker payloadMasker) {
        if(payloadMasker == null){
            return content;
        }
        try {
            String maskedContent = MaskingUtils.maskJson(content.getAsString(), payloadMasker.getMaskingCriteria());
            content.convertFromString(maskedContent);
        } catch (Exception e) {
            logger.error("0103.0067");
            // Unlike the XML and text handlers, this handler logs a masking failure and then
            // rethrows it wrapped in a RuntimeException. The caller therefore sees the error
            // rather than getting unmasked content back.
            throw new RuntimeException(e);
        }

        return content;
    }

    public void prepateInput(PayloadMasker payloadMasker) {
        //Currently not doing anything
    }

    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.JSONPATH.toString();
    }
}

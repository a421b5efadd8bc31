/*
 * Extracts one named value from a message payload and stores it in a map held in the
 * "custom-error-variables" property of the message context. Every variable processed on the same
 * message writes into that same map. PayloadDecisionMaker chooses a content handler, content and
 * identifier from the configured identifiers. When the handler supports payload identification, it
 * builds an input from the identifier and reads the matching value. It reads the request content
 * when payloadType is "request" (case-insensitive) and the decision's content otherwise. Failures
 * are logged rather than thrown.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.rest.RestMessageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class CustomErrorVariable {

    /**
     * Key in the shared map; a later variable with the same name overwrites this one's value.
     */
    private String name = "";
    private String payloadType = "";
    /**
     * Callers fill this through getPayloadIdentifiers; while it is empty, processAndSetVariable
     * returns without storing anything.
     */
    private Map<String, PayloadIdentifier> payloadIdentifiers = new HashMap<>();
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setPayloadType(String payLoadType) {
        this.payloadType = payLoadType;
    }
    
    public void processAndSetVariable(MessageContext synCtx, ILogger logger) {
        try {
            // Stays empty when the handler does not implement IPayloadIdentificationHandler, so
            // the name is still stored but with no extracted value.
            String value = "";
            if (payloadIdentifiers.isEmpty()) {
                return;
            }
            PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(synCtx, payloadIdentifiers);
            IContentHandler contentHandler = decision.getHandler();
            IContent content = decision.getContent();
            PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();

            if (contentHandler == null || payloadIdentifier == null) {
                logger.error("0070.0158", new Object[]{"Content handler is null"});
                return;
            }

            if (contentHandler instanceof IPayloadIdentificationHandler) {
                IPayloadIdentificationHandler handler = (IPayloadIdentificationHandler) contentHandler;
                Object input = handler.prepareInput(payloadIdentifier);
                if ("request".equalsIgnoreCase(this.payloadType)) {
                    // For request variables, the decision's content is replaced by the request
                    // body; for any other context type the decision's content is kept.
                    if (synCtx instanceof RestMessageContext) {
                        content = ((RestMessageContext) synCtx).getRequestContent();
                    } else if (synCtx instanceof Axis2MessageContext) {
                        content = ((GatewayMessageContext) synCtx).getContent(synCtx.getProperty("inputEnvelope"));
                    }
                    value = ((IPayloadIdentificationHandler) contentHandler).getMatchingValue(content, input, false);
                } else {
                    value = ((IPayloadIdentificationHandler) contentHandler).getMatchingValue(content, input, true);
                }
            }
            
            @SuppressWarnings("unchecked")
            Map<String, String> cusVariablesMap = (Map<String, String>) synCtx.getProperty("custom-error-variables");
            // Created by the first variable processed on a message and stored on the context, so
            // later variables add to the same map.
            if (null == cusVariablesMap) {
                cusVariablesMap = new HashMap<>();
                synCtx.setProperty("custom-error-variables", cusVariablesMap);
            }
            cusVariablesMap.put(this.name, value);
        } catch (Exception e) {
            logger.error("0070.0158", new Object[]{e.getMessage()});
        }
    }
    
    public Map<String, PayloadIdentifier> getPayloadIdentifiers() {
        return payloadIdentifiers;
    }

}

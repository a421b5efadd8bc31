/*
 * Masks sensitive data in gateway messages as one policy action directs.
 * DataMaskingMediatorFactory reads the action's parameters into a consumer list, two flags and one
 * PayloadMasker per identifier type, keyed by that type's name. mediate first decides whether the
 * policy applies to the current consumer and resolves "${" variables in the criteria when the
 * factory flagged them. It then merges the maskers into the current ServiceInvokeEvent for
 * transactional logging, and masks the message content and any stored custom error text. For
 * payload masking, the ContentHandlingManager bean picks a handler by content and masking task,
 * falling back to DefaultPayloadMaskingHandler, and the masker used is the one keyed by that
 * handler's supported identifier type.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.ContentHandlerTask;
import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.MaskingCriteria;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IContentHandlingManager;
import com.zallador.pg.content.masking.DefaultPayloadMaskingHandler;
import com.zallador.pg.content.masking.IPayloadMaskingHandler;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.service.IAPIPolicyAssociationStore;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

/**
 * One instance is built per policy action by the factory, and its configured maskers are reused
 * for every message; variable resolution builds new maskers and lists instead of editing them.
 */
public class DataMaskingMediator extends AbstractListMediator {

    /**
     * Null or empty means the policy targets any consumer; otherwise only consumer ids in this
     * list are masked.
     */
    private List<String> consumers;

    private String templateKey;

    /**
     * When true, the maskers are merged into the invoke event's request or response masker map so
     * the transactional log can be masked the same way.
     */
    private boolean applyForTransactionalLog;

    /**
     * Keys are PayloadIdentifierTypes names as strings (XPATH, JSONPATH, REGEX), matched later
     * against a handler's getSupportedIdentifierTypes(); a second parameter of the same kind
     * replaces the first.
     */
    private Map<String, PayloadMasker> payloadMaskerMap = new HashMap<String, PayloadMasker>();

    /**
     * Parameter key under which a policy action lists its consumer ids; the factory reads the same
     * literal.
     */
    private static final String CONSUMERS_TEMPLATE_KEY = "consumerIdsOptional";

    /**
     * Defaults to true, so payload masking runs unless the action sets applyForPayload to
     * something other than "true".
     */
    private boolean applyForPayload = true;


    public boolean isApplyForPayload() {
        return applyForPayload;
    }


    public void setApplyForPayload(boolean applyForPayload) {
        this.applyForPayload = applyForPayload;
    }



    /**
     * Returns the live map, which is how the factory fills it.
     */
    public Map<String, PayloadMasker> getPayloadMaskerMap() {
        return payloadMaskerMap;
    }

    public boolean isApplyForTransactionalLog() {
        return applyForTransactionalLog;
    }


    public void setApplyForTransactionalLog(boolean applyForTransactionalLog) {
        this.applyForTransactionalLog = applyForTransactionalLog;
    }


    public String getTemplateKey() {
        return templateKey;
    }

    public void setTemplateKey(String templateKey) {
        this.templateKey = templateKey;
    }

    /**
     * Stores an unmodifiable view of the given list; Collections.unmodifiableList throws
     * NullPointerException on null, so no consumers is expressed by not calling this or by passing
     * an empty list.
     */
    public void setConsumers(List<String> consumers) {
        this.consumers = Collections.unmodifiableList(consumers);
    }

    /**
     * Logging is tied to the payload-processing facility.
     */
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(DataMaskingMediator.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    static ILogger logger = LOG_RES.logger();



    @Override
    public boolean mediate(MessageContext synCtx) {

        // try-with-resources closes the tracer on every return, including the early no-masking
        // returns.
        try (GatewayTracer.MediatorTracer tracer = createTracer()) {
            Map<String, PayloadMasker> resolvedPayloadMaskerMap;
            logger.debugString( () -> "Data masking policy started");
            // Resolved before the consumer checks, so variable resolution and its trace output
            // happen even when the policy is then skipped.
            resolvedPayloadMaskerMap = getResolvedPayloadMaskerMap(synCtx);

            boolean result = true;

            // get consumerid from message context
            String consumerId = (String) synCtx.getProperty("pg.service.consumer.id");
            GatewayMessageContext gatewayMessageContext = null;
            if(synCtx instanceof  GatewayMessageContext) {
                gatewayMessageContext = (GatewayMessageContext) synCtx;
            }

            if(consumerId==null) {
                //get application from message context
                Application app = gatewayMessageContext.getIdentifiedApp();
                if(app!=null) {
                    consumerId = app.getApplicationID();
                    tracer.input("Identified Consumer", () -> app.getName());
                }
            }

            if (consumers == null || consumers.isEmpty()) {
                // so, in case of this global masking and we have received consumer id then
                // one should cehck if there exist a consumer specific policy and if so then
                // masking will be effective as per the consumer specific polciy, this
                // global policy does not get consdiered in that case.

                if(consumerId!=null) {
                    // Searches every policy action attached to this API resource; this global
                    // policy is skipped only when an action with the same template key lists the
                    // current consumer under consumerIdsOptional, for example consumer "c1"
                    // against an action whose list is ["c1","c2"].
                    IAPIPolicyAssociationStore store = (IAPIPolicyAssociationStore) ConfigProvider.getInstance()
                            .getBeanProvider().getBean("apiPolicyAssociationStore");
                    String api = gatewayMessageContext.getServiceName();
                    String resource = gatewayMessageContext.getResource();
                    List<PolicyAction> policyActionList = store.getTreeForAPI(api).get(resource);
                    if (policyActionList != null) {

                        for (PolicyAction policyAction : policyActionList) {

                            if (policyAction.getTemplateKey().equals(this.getTemplateKey())) {
                                for (PolicyActionParameter parameter : policyAction.getParameters()) {
                                    if (CONSUMERS_TEMPLATE_KEY.equals(parameter.getTemplateKey())) {
                                        if (parameter.getValues().contains(consumerId)) {
                                            logger.debugString( () -> "Consumer specific masking policy identified, so skipping anyconsumer masking configuration");
                                            logger.debugString( () -> "Data masking policy ended");
                                            tracer.output("Message",()->"NO MASKING");
                                            tracer.output("Reason", () -> "A consumer has been identified and there also exists a consumer specific masking policy, hence this policy which applies to any consumer will not execute.");
                                            tracer.output("Result", () -> "SUCCESS");
                                            // Returns true so the message flow continues, just
                                            // without masking by this policy.
                                            return true;
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            } else {

                // Consumer-specific policy: with consumers ["a","b"], a missing id or id "c" skips
                // masking, while "a" proceeds.
                if(consumerId==null || !(consumers.contains(consumerId))) {
                    logger.debugString( () -> "Identified consumer is not in the list of given consumers, so skipping this policy");
                    logger.debugString( () -> "Data masking policy ended");
                    tracer.output("Message",()->"NO MASKING");
                    tracer.output("Reason", () -> "No consumers identified/matched, hence masking will not be performed.");
                    tracer.output("Result", () -> "SUCCESS");
                    return true;
                }

            }

            // Transactional-log maskers are merged regardless of applyForPayload.
            maskTransactionalData(resolvedPayloadMaskerMap, synCtx);

            if (applyForPayload) {
                // The unmasked content and its type are recorded on the invoke event before
                // masking replaces it.
                ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
                IContent content = ((GatewayMessageContext) synCtx).createContent();
                if (content != null) {
                    sie.setResponsePayload(content.getAsString());
                    sie.setResponseContentType(content.getContentType());
                }
                IContentHandlingManager chMgr = (IContentHandlingManager) ConfigProvider.getInstance().getBeanProvider()
                        .getBean("ContentHandlingManager");
                IContentHandler handler = chMgr.getContentHandler(content, ContentHandlerTask.PAYLOAD_MASKING);
                // if it is null then supported it will be default payload masking handler
                if (handler == null) {
                    handler = new DefaultPayloadMaskingHandler();
                }
                // Picks the masker whose key equals the handler's identifier type, e.g. a JSONPATH
                // handler gets the jpathMasking masker; when no masker was configured for that
                // type, null is passed to maskContent.
                PayloadMasker masker = resolvedPayloadMaskerMap.get(((IPayloadMaskingHandler)handler).getSupportedIdentifierTypes());
                tracer.input("content", () -> content.getAsString());
                tracer.input("contentType", () -> content.getContentType());
                IContent maskedContent = ((IPayloadMaskingHandler) handler).maskContent(content, masker);
                tracer.output("content", () -> maskedContent.getAsString());
                tracer.output("contentType", () -> maskedContent.getContentType());
                // The message content is replaced and the event marked as masked only when masking
                // yields non-empty text; otherwise the original content stays.
                if (maskedContent != null && StringUtils.isNotEmpty(maskedContent.getAsString())) {
                    ((GatewayMessageContext) synCtx).setContent(maskedContent);
                    sie.setContextPayloadMasked(true);
                }

                // Stored error text is masked only on this payload path, after the main content.
                maskCustomErrorResponse(synCtx);
            }
            logger.debugString( () -> "Data masking policy finished");
            // result is effectively final and true, so this path always reports SUCCESS and
            // returns true.
            tracer.output("Result", () -> result?"SUCCESS":"FAILURE");
            return result;
        }
    }

    /**
     * Masks the custom error response text stored in the message context.
     *
     * @param synCtx the message context of the message flow
     */
    private void maskCustomErrorResponse(MessageContext synCtx) {

        // The Content-Type comes from the response headers, with null when the header is absent.
        String errorText = (String) synCtx.getProperty("exception.message.text");
        String contentType =
                RuntimeHttpUtils.getHeaderValue(RuntimeHttpUtils.getResponseHeaders(synCtx), "Content-Type", null);
        // No stored error text means nothing to mask, and the invoke event is left untouched.
        if (errorText == null) {
            return;
        }

        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        sie.setResponsePayload(errorText);
        sie.setResponseContentType(contentType);

        GatewayTracer.instance.get().input("errorContent", () -> errorText);
        // Resolves the masker map again rather than reusing mediate's copy, so with variables
        // enabled the resolution and its trace output run twice.
        String maskedErrorText = maskStringContent(errorText,contentType,getResolvedPayloadMaskerMap(synCtx));
        GatewayTracer.instance.get().output("errorContent", () -> maskedErrorText);
        // Whatever maskStringContent returns is written back; when it falls back to the original
        // text, the event is still marked as masked.
        synCtx.setProperty("exception.message.text",maskedErrorText);
        sie.setContextPayloadMasked(true);

    }

    /**
     * This method will mask the given response
     * @param payload response which needs to be masked.
     * @param contentType content type
     * @param payloadMaskerMap pay load maskerMap
     * @return  masked the content
     */
    private String maskStringContent(String payload,String contentType, Map<String, PayloadMasker> payloadMaskerMap) {

        try {

            // Any null input returns the payload unchanged, so a missing Content-Type header means
            // the error text is not masked.
            if(payload == null || contentType == null || payloadMaskerMap== null) {
                return payload;
            }
            IContentHandlingManager chMgr = (IContentHandlingManager) ConfigProvider.getInstance().getBeanProvider().getBean("ContentHandlingManager");

            IContentFactory contentFactory = (IContentFactory)ConfigProvider.getInstance().getBeanProvider().getBean("contentFactory");

            // String.getBytes() here uses the platform default charset.
            IContent content = contentFactory.createContent(contentType,payload.getBytes());

            IPayloadMaskingHandler handler = (IPayloadMaskingHandler) chMgr.getContentHandler(content,ContentHandlerTask.PAYLOAD_MASKING);
            // The default masking handler is used when none is registered for this content.
            if (handler == null) {
                handler = new DefaultPayloadMaskingHandler();
            }

            // Same identifier-type lookup as the payload path in mediate; a missing entry passes a
            // null masker.
            PayloadMasker masker = payloadMaskerMap.get(handler.getSupportedIdentifierTypes());

            IContent maskedContent = handler.maskContent(content, masker);

            return maskedContent.getAsString();

        }catch(Exception e) {
            logger.errorString( () -> "DataMaskingMediator : Error while masking string content "+e.getMessage());
            logger.debugStackTrace( () -> "DataMaskingMediator : Error while masking string content "+e.getMessage(),e);
            return payload;
        }
    }

    /**
     * With resolveVariable set, each masker is resolved into a fresh map for this message;
     * otherwise the configured map itself is returned and shared across messages.
     */
    private Map<String, PayloadMasker> getResolvedPayloadMaskerMap(MessageContext synCtx) {
        Map<String, PayloadMasker> resolvedPayloadMaskerMap;
        if (resolveVariable) {
            Variables variables = VariableFactory.createVariables(synCtx);
            resolvedPayloadMaskerMap = new HashMap<>();
            for (Map.Entry<String, PayloadMasker> entry : payloadMaskerMap.entrySet()) {
                String key = entry.getKey();
                resolvedPayloadMaskerMap.put(key, resolveVariables(key, entry.getValue(), variables));
            }
        } else {
            resolvedPayloadMaskerMap = payloadMaskerMap;
        }
        return resolvedPayloadMaskerMap;
    }

    /**
     * Does nothing unless applyForTransactionalLog is set; it targets the event's response map for
     * responses and the request map otherwise.
     */
    private void maskTransactionalData(Map<String, PayloadMasker> resolvedPayloadMaskerMap, MessageContext synCtx) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (applyForTransactionalLog) {
            if (synCtx.isResponse()) {

                if (sie.getResponsePayloadMaskerMap() != null
                        && !sie.getResponsePayloadMaskerMap().isEmpty()) {
                    addPayloadMaskerMap(resolvedPayloadMaskerMap, sie.getResponsePayloadMaskerMap());
                } else {
                    // A missing or empty map on the event is replaced with a new one, which is
                    // stored on the event before merging so the merge lands in it.
                    HashMap<String, PayloadMasker> map = new HashMap<String, PayloadMasker>();
                    sie.setResponsePayloadMaskerMap(map);
                    addPayloadMaskerMap(resolvedPayloadMaskerMap, sie.getResponsePayloadMaskerMap());
                }

            } else {

                if (sie.getRequestPayloadMaskerMap() != null && !sie.getRequestPayloadMaskerMap().isEmpty()) {
                    addPayloadMaskerMap(resolvedPayloadMaskerMap, sie.getRequestPayloadMaskerMap());
                } else {
                    HashMap<String, PayloadMasker> map = new HashMap<String, PayloadMasker>();
                    sie.setRequestPayloadMaskerMap(map);
                    addPayloadMaskerMap(resolvedPayloadMaskerMap, sie.getRequestPayloadMaskerMap());
                }
            }
        }
    }

    /**
     * Null maskers are skipped. A key already present in the target gets the masker added to its
     * existing entry, and a new key gets a clone rather than the masker itself; the second
     * parameter is used for request maps too despite its name.
     */
    private void addPayloadMaskerMap(Map<String, PayloadMasker> resolvedPayloadMaskerMap,
            Map<String, PayloadMasker> responsePayloadMaskerMap) {
        for (Map.Entry<String, PayloadMasker> entry : resolvedPayloadMaskerMap.entrySet()) {
            PayloadMasker masker = entry.getValue();
            if (masker == null) {
                continue;
            }
            if (responsePayloadMaskerMap.get(entry.getKey()) != null) {
                responsePayloadMaskerMap.get(entry.getKey()).add(masker);
            } else {
                responsePayloadMaskerMap.put(entry.getKey(), PayloadMasker.clone(masker));
            }
        }
    }

    /**
     * Resolves variables in the action and mask value of each masking criterion.
     *
     * @param templateKey key used to name the traced criteria
     * @param payloadMasker masker whose criteria are resolved
     * @param variables variables of the current message
     * @return a masker with resolved criteria, or the given masker if nothing needs resolving
     */
    private PayloadMasker resolveVariables(String templateKey, PayloadMasker payloadMasker, Variables variables) {
        // A null masker stays null, and a masker without a criteria list is returned as is.
        if (payloadMasker == null) {
            return null;
        }
        List<MaskingCriteria> maskingCriteriaList = payloadMasker.getMaskingCriteria();
        if (maskingCriteriaList == null) {
            return payloadMasker;
        }

        List<MaskingCriteria> resolvedMaskingCriteriaList = new ArrayList<MaskingCriteria>();
        int index = 1;
        String criteriaKey = "%sCriteria-%d";
        for (MaskingCriteria maskingCriteria : maskingCriteriaList) {
            // Criteria with no "${" in either action or mask value are reused as the same object;
            // only the others are rebuilt with resolved strings.
            if (!(maskingCriteria.getAction().contains("${")) && !maskingCriteria.getMaskValue().contains("${")) {
                resolvedMaskingCriteriaList.add(maskingCriteria);
                continue;
            }
            MaskingCriteria resolvedMaskingCriteria = new MaskingCriteria();
            String resolvedAction = variables.resolveVariable(maskingCriteria.getAction());
            resolvedMaskingCriteria.setAction(resolvedAction);
            String resolvedMaskValue = variables.resolveVariable(maskingCriteria.getMaskValue());
            resolvedMaskingCriteria.setMaskValue(resolvedMaskValue);
            resolvedMaskingCriteria.setMaskingType(maskingCriteria.getMaskingType());
            resolvedMaskingCriteriaList.add(resolvedMaskingCriteria);

            //*** Tracing
            String formattedKey = String.format(criteriaKey, templateKey, index++);
            Map<String, String> resolvedVarMap = new HashMap<String, String>();
            resolvedVarMap.put("queryExpression", resolvedAction);
            resolvedVarMap.put("maskValue", resolvedMaskValue);
            GatewayTracer.instance.get().output(formattedKey, () -> resolvedVarMap);

        }
        // The clone gets the new list, so the configured masker keeps its original criteria.
        PayloadMasker resolvedPayloadMasker = PayloadMasker.clone(payloadMasker);
        resolvedPayloadMasker.setMaskingCriteria(resolvedMaskingCriteriaList);

        return resolvedPayloadMasker;
    }

    /**
     * Set by the factory when any criterion's action or mask value contains "${"; package-private
     * and false by default.
     */
    boolean resolveVariable;
    public void setResolveVariable(boolean resolve) {
        this.resolveVariable = resolve;

    }

    /**
     * When the current trace span already carries this template key as its name, the tracer is
     * made without a name; otherwise it is named by templateKey.
     */
    private GatewayTracer.MediatorTracer createTracer() {
        String currentSpanName = GatewayTracer.instance.get().getCurrentSpanName();
        if (templateKey != null && templateKey.equals(currentSpanName)) {
            return new GatewayTracer.MediatorTracer();
        }
        return new GatewayTracer.MediatorTracer(templateKey);
    }


}

package com.zallador.pg.mediators.utils;

import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

/**
 * Base class for MessageContext retrieval functionality
 */
public abstract class MessageContextReader {
    /**
     * Decides request versus response. Only "requestPayloadProcessing" counts as request, and
     * every other value, null included, is treated as a response stage.
     */
    protected final String policyStageKey;
    protected final MessageContext synCtx;

    /**
     * Null until setNamespaceMap is called. The constructor does not set it.
     */
    private Map<String, String> namespaceMap;

    public MessageContextReader(String policyStageKey, MessageContext synCtx) {
        this.policyStageKey = policyStageKey;
        this.synCtx = synCtx;
    }

    /**
     * returns the current headers depending on the execution stage. Request headers - in requestPayloadProcessing state;
     * response headers else.
     *
     * @return
     */
    public Map<String, String> getHeaders() {
        if ("requestPayloadProcessing".equals(policyStageKey))
            return RuntimeHttpUtils.getRequestHeaders(synCtx);
        else
            return RuntimeHttpUtils.getResponseHeaders(synCtx);
    }

    /**
     * returns the request headers regardless of the execution stage
     *
     * @return
     */
    public Map<String, String> getRequestHeaders() {
        return RuntimeHttpUtils.getRequestHeaders(synCtx);
    }

    /**
     * returns the status code depending on the execution stage. In the supported stages currently only
     * "requestPayloadProcessing" indicates request information. All other stages are considered response processing
     * stages.
     *
     * @return null for request processing, the value of the HTTP_SC from the context on all other stages.
     */
    public Integer getStatusCode() {
        if ("requestPayloadProcessing".equals(policyStageKey))
            return null;
        else {
            Object property = synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
            // Null when the property is absent. A non-Integer value throws ClassCastException.
            return (Integer) property;
        }
    }

    /**
     * returns the status massage depending on the execution stage. In the supported stages currently only
     * "requestPayloadProcessing" indicates request information. All other stages are considered response processing
     * stages.
     *
     * @return null for request processing, the value of the HTTP_MESSAGE_SC from the context on all other stages.
     */
    public String getStatusMessage() {
        if ("requestPayloadProcessing".equals(policyStageKey))
            return null;
        else {
            return (String) synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        }
    }

    public String getNativePayload(boolean isRequest)
    {
        // There is no null check, so a current event must exist before this is called.
        ServiceInvokeEvent currentServiceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

        if (isRequest)
            return currentServiceInvokeEvent.getNativeRequestPayload();

        return currentServiceInvokeEvent.getNativeResponsePayload();
    }

    /**
     * The base returns null. Transport-specific readers override this.
     */
    public Map<String, String> getQueryMap(String policyStage) {
        return null;
    }

    public Map<String, Object> getRepeatedQueryMap(String policyStage) {
        return null;
    }

    /**
     * Uses the stage fixed at construction.
     */
    public Map<String, String> getQueryMap() {
        return getQueryMap(policyStageKey);
    }

    public Map<String, Object> getRepeatedQueryMap() {
        return getRepeatedQueryMap(policyStageKey);
    }

    public abstract String getPayload() throws Exception;

    public abstract String getPayload(boolean isRequest) throws Exception;

    public abstract Object getPayloadObject() throws Exception;

    public abstract Object getPayloadObject(boolean isRequest) throws Exception;

    public String getPath() {
        return null;
    }

    public String getHttpMethod() {
        return null;
    }

    public AuthStrategyResponse getAuthResponse() {
        return (AuthStrategyResponse) synCtx.getProperty("gateway.authResponse");
    }

    public MessageContext getContext() {
        return synCtx;
    }

    public Map<String, String> getNamespaceMap() {
        return namespaceMap;
    }

    public void setNamespaceMap(Map<String, String> namespaceMap) {
        this.namespaceMap = namespaceMap;
    }

    public String getPolicyStageKey() {
        return policyStageKey;
    }

}

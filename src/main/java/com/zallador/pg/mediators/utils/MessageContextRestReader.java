package com.zallador.pg.mediators.utils;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;

/**
 * Class for MessageContext retrieval for REST transport.
 */
public class MessageContextRestReader extends MessageContextReader {
    /**
     * Callback requests are treated as requests in every stage. An absent property means false.
     */
    private Boolean isCallbackRequest = false;

    public MessageContextRestReader(String policyStageKey, MessageContext synCtx) {
        super(policyStageKey, synCtx);
        // A non-Boolean property value throws ClassCastException.
        isCallbackRequest = (Boolean) synCtx.getProperty("isCallbackRequest");
        if (isCallbackRequest == null) {
            isCallbackRequest = false;
        }
    }

    /**
     * detect and return the payload part as string. For string-based payloads, the string is returned, for binary
     * payloads, a substitute string is returned by IContent.getAsString(). Unsupported payloads are NULL when .getAsString is
     * called! For detecting the payload, the method relies on IContent#getBaseContentType,since requestContent gets the
     * request out of the body rather than the body. That is the end result is either the xml string or exception text but not
     * the body itself.
     *
     * @return the string from the request or response object contained in the IContent content.
     */
    @Override
    public String getPayload() {
        return getPayload(false);
    }

    @Override
    public String getPayload(boolean isRequest) {
        RestMessageContext restMessageContext = (RestMessageContext) synCtx;
        // The Content-Type comes from getHeaders(), which follows the stage, not the isRequest
        // flag.
        String contentType = RuntimeHttpUtils.getHeaderValue(getHeaders(), "Content-Type", null);

        // In case of exceptions the body gets never parsed, hence a call to getContent would return null.
        // Here we retrieve the predetermined message body to be passed to the IS flow.
        if ("postProcessing".equals(policyStageKey)) {
            // In postProcessing the response payload is the stored exception text, unless
            // sendNativeProviderFault is the string "true".
            if(!isRequest){
                String isNativeFault = (String) synCtx.getProperty("sendNativeProviderFault");
                if (!"true".equals(isNativeFault))
                    return (String) synCtx.getProperty("exception.message.text");
            }
        }

        IContent iContent;

        if ("requestPayloadProcessing".equals(policyStageKey) || isCallbackRequest || isRequest)
            iContent = restMessageContext.getRequestContent();
        else
            iContent = restMessageContext.getResponseContent();

        if (iContent == null)
            return null;

        // For string based content , return as it is and for binary content don't return anything.
        String baseContentType = iContent.getBaseContentType();
        // A string-typed Content-Type header or a non-empty base content type returns the text.
        // Otherwise binary content yields null. A null base content type would throw here.
        if (RuntimeHttpUtils.isStringContentType(contentType) || !baseContentType.isEmpty()) {
            return iContent.getAsString();
        }

        return null;
    }

    /**
     * similar to @{getPayload() but returns only binary payloads as object. Automatically converted string payloads
     * will not be returned - these can be requested by calling getPayload() with a true parameter.
     *
     * @return
     */
    @Override
    public Object getPayloadObject() {
        return getPayloadObject(false);
    }

    @Override
    public Object getPayloadObject(boolean isRequest) {
        RestMessageContext restMessageContext = (RestMessageContext) synCtx;
        String contentType = RuntimeHttpUtils.getHeaderValue(getHeaders(), "Content-Type", null);

        // String payloads yield null here, so use getPayload for them.
        if (RuntimeHttpUtils.isStringContentType(contentType))
            return null;

        IContent iContent;

        if ("requestPayloadProcessing".equals(policyStageKey) || isCallbackRequest || isRequest)
            iContent = restMessageContext.getRequestContent();
        else
            iContent = restMessageContext.getResponseContent();

        if (iContent != null) {
            // STREAM content is not returned as an object.
            if (ParserTypes.STREAM != iContent.getParserType())
                return iContent.getContent();
        }

        return null;
    }

    @Override
    public Map<String, String> getQueryMap(String policyStageKey) {

        // all query parameters belong to the request. For the response stages, and only then return null.
        if ("responseProcessing".equals(policyStageKey) && !isCallbackRequest) {
            return null;
        }

        return RuntimeHttpUtils.getQueryParametersMap(synCtx);
    }

    @Override
    public Map<String, Object> getRepeatedQueryMap(String policyStageKey) {
        /*
         * all query parameters belong to the request. For the response stages, and only then return null
         */
        if ("responseProcessing".equals(policyStageKey) && !isCallbackRequest) {
            return null;
        }
        return RuntimeHttpUtils.getRepeatQueryParametersMap(synCtx);
    }

    @Override
    public Map<String, String> getQueryMap() {
        return getQueryMap(policyStageKey);
    }

    @Override
    public String getPath() {
        // path does not make sense for the response stage.
        if ("responseProcessing".equals(policyStageKey) && !isCallbackRequest) {
            return null;
        }

        ServiceFinderMatch finderMatch = (ServiceFinderMatch) synCtx
                .getProperty("client.request.url-parts");

        // Null when the dispatcher stored no URL parts.
        if (finderMatch == null)
            return null;

        return finderMatch.getResourcePath(false);
    }

    @Override
    public String getHttpMethod() {
        // method does not make sense for the response stage.
        if ("responseProcessing".equals(policyStageKey) && !isCallbackRequest) {
            return null;
        }

        MethodType type = (MethodType) synCtx.getProperty("HTTP_METHOD_OBJECT");

        return type == null ? null : type.toString();
    }

    public List<String> getCookies() {
        // Set-Cookie headers belong to responses, so the request stage always gets an empty list.
        if ("requestPayloadProcessing".equals(policyStageKey))
            return Collections.emptyList();
        Object property = getContext().getProperty("SET_COOKIES_HEADERS");
        if (property != null && property instanceof List) {
            // Copies the stored list, so changes by callers do not alter the context. A non-List
            // property yields an empty list.
            List<String> cookies = new ArrayList<>((Collection) property);
            return cookies;
        }
        return Collections.emptyList();
    }
}

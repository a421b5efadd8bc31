/*
 * Serves and stores cached REST responses, keyed by the string held in the message property
 * "pg.service.result.cache.key". On the request side, populateResponseFromCache looks up that key
 * in the shared service result cache, checks the stored content type against the request's Accept
 * header, and copies the stored headers, status, content type and body into the message, marking
 * it as a response. On the response side, cacheResultIfEnabled writes body, headers, status and
 * content type under the same key, with an optional TTL. It only writes GET responses with a 2xx
 * status, within the size limit, whose key is not already cached. Both sides rely on the same map
 * keys: "jsonString", "TRANSPORT_HEADERS", "ContentType" and the two HTTP status constants.
 */
package com.zallador.pg.pgmen.cache.result;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.IContentFactory;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.springframework.http.MediaType;

public class ResultCacheManager {
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ResultCacheManager.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
    protected final static ILogger logger = LOG_RES.logger();

    public final static String BEAN_NAME = "resultCacheManager";

    /**
     * Returns true only when a key is set, an entry exists and its content type passes the Accept
     * check. On false the message is left untouched, because updateMessageContext rejects the
     * entry before changing anything.
     */
    public boolean populateResponseFromCache(RestMessageContext message) {
        String cacheKey = getCacheKey(message);
        if (cacheKey != null && isCachingPermitted()) {
            HashMap<String, Object> response = getResponse(cacheKey);
            return updateMessageContext(message, response);
        }
        return false;
    }

    private boolean isCachingPermitted() {
        return true;
    }

    public String getCacheKey(MessageContext message) {
        // An absent or non-String value yields null, which turns off both the cache lookup and
        // cache storage for this message.
        Object entry = message.getProperty("pg.service.result.cache.key");
        return entry instanceof String ? (String) entry : null;
    }

    private HashMap<String, Object> getResponse(String cacheKey) {
        IGenericCache<ServiceResultPayloadUnit> resultCache = CacheManager.instance().getServiceResultCache();
        ServiceResultPayloadUnit payload = resultCache.get(cacheKey);
        // A cache miss yields null, and updateMessageContext treats null as no cached response.
        return payload == null ? null : payload.getResultMap();
    }

    private boolean updateMessageContext(RestMessageContext message, HashMap<String, Object> response) {
        if (response != null && isRequestedContentTypeCompatible(message, response)) {
            // At most one message is logged: the trace one when trace is on, else the debug one.
            if (logger.isDebugEnabled() && !logger.isTraceEnabled()) {
                logger.debug("0002.8887", new String[]{PGUuidStringGenerator.getCorrelationIDFromMsgCntx(message)
                        + "<-- Proxy service:" + message.getProperty("VirtualService_Name") + " Proxy service response is retrieved from the cache"});
            } else if (logger.isTraceEnabled()) {
                logger.trace("0002.8888", new String[]{PGUuidStringGenerator.getCorrelationIDFromMsgCntx(message)
                        + "<-- Proxy service:" + message.getProperty("VirtualService_Name") + " Proxy service response is retrieved from the cache"});
            }

            // Entries written by createCachePayload always carry this map. Cached values overwrite
            // any response header that has the same name.
            HashMap<String, String> headersFromCache = (HashMap<String, String>)response.get("TRANSPORT_HEADERS");
            Map<String, String> headers = HttpUtils.getResponseHeaders(message);
            headers.putAll(headersFromCache);

            message.setResponse(true);
            message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, response.get(HTTPConstants.MC_HTTP_STATUS_CODE));
            message.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, response.get(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
            // The cached type is set under both "ContentType" and "messageType", so readers of
            // either property see the same value.
            message.setProperty("ContentType", response.get("ContentType"));
            message.setProperty("messageType", response.get("ContentType"));

            // The body is always stored as bytes under "jsonString", whatever the media type. It
            // is absent when the String-to-bytes conversion failed while caching.
            byte[] content = (byte [])response.get("jsonString");
            if (content != null) {
                // Without an existing content object, one is built through the "contentFactory"
                // bean. If that fails, the error is logged at debug and the method still reports a
                // hit, with no body set.
                if (message.getResponseContent() == null) {
                    IContentFactory contentFactory = (IContentFactory) BeanConfigUtil.getInstance().getBean("contentFactory");
                    try {
                        IContent responseContent = contentFactory.createContent(message.getResponseContentType(), content);
                        message.setResponseContent(responseContent);
                    } catch (Exception e) {
                        logger.debug("0002.8887", new String[]{"Failed to create content from the response. Exception message: " + e.getLocalizedMessage()});
                    }
                } else {
                    message.getResponseContent().setContent(content);
                }
            }
            // Analytics are updated for responses served from the cache as well, before the hit is
            // reported.
            message.getAnalyticsMgr().updateNativeRequestEvent(message);
            return true;
        } else {
            return false;
        }
    }

    private boolean isRequestedContentTypeCompatible(RestMessageContext message, HashMap<String, Object> response) {

        String cachedContentType = (String) response.get("ContentType");
        Map<String, String> headers = HttpUtils.getRequestHeaders(message);
        String requestAcceptHeader = headers.get("Accept");

        if (StringUtils.isEmpty(requestAcceptHeader) || StringUtils.isEmpty(cachedContentType)) {
            return true;
        }

        MediaType outMediaType = MediaType.valueOf(cachedContentType);
        List<MediaType> mediaTypes;
        mediaTypes = MediaType.parseMediaTypes(requestAcceptHeader);
        MediaType.sortByQualityValue(mediaTypes);
        for(MediaType mediaType : mediaTypes) {
            if (mediaType.isCompatibleWith(outMediaType)) {
                return true;
            }
        }
        return false;
    }

    public boolean cacheResultIfEnabled(RestMessageContext message) {
        // A null payload makes the overload below take the body from the response content object.
        return cacheResultIfEnabled(message, null);
    }

    /**
     * Returns true only when an entry was actually written to the cache.
     */
    public boolean cacheResultIfEnabled(RestMessageContext message, Object payload) {
        String cacheKey = getCacheKey(message);
        if (cacheKey == null) {
            return false;
        }
        IGenericCache<ServiceResultPayloadUnit> resultCache = CacheManager.instance().getServiceResultCache();
        Object content = null;
        if (payload == null) {
            // With no explicit payload, the response content object must be present here.
            content = message.getResponseContent().getContent();
        } else {
            content = payload;
        }
        Map<String, String> headers = HttpUtils.getResponseHeaders(message);
        if (isCacheable(message, cacheKey, headers, content, resultCache)) {
            ServiceResultPayloadUnit cachePayload = createCachePayload(message, headers, content);
            // computeTTL returns null when no positive TTL is configured for the message.
            resultCache.put(cacheKey, cachePayload, computeTTL(message));
            if (logger.isDebugEnabled()) {
                logger.debug("0002.8887", new String[] { "Result of this request to the virtual service" + message.getProperty("VirtualService_Name") + " is cached" });
            }
            return true;
        } else {
            return false;
        }
    }

    private Integer computeTTL(RestMessageContext message) {
        Integer timeToLive = null;

        // The property is converted with Utils.convertTtlToSeconds. An absent value, or a result
        // of 0 or less, leaves the TTL null.
        String ttlProp = (String) message.getProperty("ServiceResultCacheElementTimeToLive");
        if (ttlProp != null) {
            int ttl = Utils.convertTtlToSeconds(ttlProp);
            if (ttl > 0) {
                timeToLive = ttl;
            }
        }
        return timeToLive;
    }

    /**
     * The checks run in this order: size, existing key, status code, HTTP method. Because an
     * existing key blocks the write, a cached result is not refreshed by later responses while it
     * remains in the cache.
     */
    private boolean isCacheable(MessageContext message, String cacheKey, Map<String,String> headers,
                                Object content, IGenericCache<ServiceResultPayloadUnit> resultCache) {

        // Check content size
        int contentLength = (content instanceof byte[]) ? getContentLength(headers, (byte[]) content)
                : (content instanceof String) ? getContentLength(headers, toBytes((String) content)) : 0;
        // Max_Payload_size must be set as an Integer and is counted in KB, with -1 turning the
        // limit off. Example: a value of 64 allows up to 65536 bytes and rejects 65537. Content
        // that is neither byte[] nor String counts as 0 bytes.
        int threshold = (Integer)message.getProperty("Max_Payload_size");
        boolean thresholdHonoured = (threshold == -1) || (contentLength <= 1024 * threshold);

        if (!thresholdHonoured || resultCache.containsKey(cacheKey)) {
            return false;
        }

        // Check status code
        int responseCode = (Integer)message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        // Only 2xx responses qualify; the status property must hold an Integer.
        boolean isSuccessfulResponse = responseCode >= 200 && responseCode < 300;
        if (!isSuccessfulResponse) {
            return false;
        }

        // Check http method
        String httpMethod = ((MethodType)MessageContextUtils.getProperty(message, "HTTP_METHOD_OBJECT")).name();

        // HTTP_METHOD_OBJECT must hold a MethodType, and only GET is cached.
        return "GET".equalsIgnoreCase(httpMethod);
    }

    private byte[] toBytes(String content) {
        try {
            // If the configured gateway encoding cannot be used, the platform default charset is
            // used instead.
            return content.getBytes(Utils.getAPIGatewayCharsetEncoding());
        } catch (Exception e) {
            return content.getBytes();
        }
    }

    private int getContentLength(Map headersMap, byte[] content) {
        // A Content-Length header takes precedence over the actual byte count. A non-numeric value
        // throws NumberFormatException.
        String contentLength = (String)headersMap.get("Content-Length");
        if (contentLength != null) {
            return Integer.parseInt(contentLength);
        }
        return content.length;
    }

    /**
     * Prepares a cache entry to be written to the service result cache.
     * @return a ServiceResultPayloadUnit to cache
     */
    private ServiceResultPayloadUnit createCachePayload(MessageContext message, Map<String,String> headers, Object content) {
        // The keys written here are the ones updateMessageContext reads back. If String conversion
        // fails, "jsonString" is left out and the entry is still built with headers and status.
        HashMap<String, Object> resultMap = new HashMap<>();
        if (content instanceof byte[]) {
            resultMap.put("jsonString", content);
        } else if (content instanceof String) {
            try {
                resultMap.put("jsonString", ((String)content).getBytes(Utils.getAPIGatewayCharsetEncoding()));
            } catch (Exception e) {
                logger.errorString("Exception occured while converting String to bytes during Service Result caching. " + e.getMessage());
            }
        }
        // The headers are copied into a new map, so later changes to the response header map do
        // not reach the cached entry.
        HashMap<String, Object> transportHeaders = new HashMap<>(headers);
        resultMap.put("TRANSPORT_HEADERS", transportHeaders);
        resultMap.put(HTTPConstants.MC_HTTP_STATUS_CODE, message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
        resultMap.put(HTTPConstants.MC_HTTP_STATUS_MESSAGE, message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        resultMap.put("ContentType", message.getProperty("ContentType"));

        ServiceResultPayloadUnit resultPayloadUnit = new ServiceResultPayloadUnit();
        resultPayloadUnit.setResultMap(resultMap);
        // The entry is tagged with the API id of the current service invoke event.
        resultPayloadUnit.setVirtualServiceName(ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getApiId());
        return resultPayloadUnit;
    }
}

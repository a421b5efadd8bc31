package com.zallador.pg.pgmen.cache.result;

import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.springframework.http.MediaType;

/**
 * This class manages the lookup and population of the mediator services' result cache.
 *
 */
public class ResultCacheManager {
	protected static final transient PGLoggingResources LOG_RES = new PGLoggingResources(ResultCacheManager.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static final transient WmJournalLogger logger = LOG_RES.logger();
	public static final String BEAN_NAME = "resultCacheManager";
	
	
	/**
	 * Returns true only when a cached response was written into message. With no cache key
	 * property, a no-cache request, a miss or an incompatible Accept header, the message is left
	 * as it was.
	 */
	@SuppressWarnings("unchecked")
	public boolean populateResponseFromCache(RestMessageContext message) {

		boolean result = false;

		String cacheKey = this.getCacheKey(message);
		if ((cacheKey != null) && isCachingPermitted(message)) {
			HashMap<String, Object> response = this.getResponse(cacheKey);
			result = this.updateMessageContext(message, response);
		}
		return result;
	}

	/**
	 * Returns true if the request's Cache-Control header value doesn't contain no-cache.
	 *
	 * @param message - the request's REST message context
	 * @return true if the request's Cache-Control header value doesn't contain no-cache
	 */
	private boolean isCachingPermitted(RestMessageContext message) {
		Map<String, String> headers = HttpUtils.getHeaders(message);
		String cacheControl = HttpUtils.getHeaderValue(headers, "Cache-Control", "");

		// This is a case-sensitive substring test, so any directive containing "no-cache" skips
		// the cache lookup.
		return !cacheControl.contains("no-cache");
	}

	/**
	 * A missing or non-String "pg.service.result.cache.key" property yields null, which disables
	 * both lookup and population.
	 */
	public String getCacheKey(MessageContext message) {
		
		String key = null;
		Object entry = message.getProperty("pg.service.result.cache.key");
		if ((entry != null) && (entry instanceof String)) {
			key = (String) entry;
		}
		return key;
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getResponse(String cacheKey) {
		Clusterable manager = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
		Cache cache = manager.getDefaultCacheManager().getCache("MediatorServicesResultsCache");
		Element element = cache.get(cacheKey);
		HashMap<String, Object> response = null;
		if (element != null) {
			ServiceResultPayloadUnit payload = (ServiceResultPayloadUnit) element.getObjectValue();
			response = payload.getResultMap();
		}
		return (response);
	}

	@SuppressWarnings("unchecked")
	private boolean updateMessageContext(RestMessageContext message, HashMap<String, Object> response) {

		// the content type expected in the response should be compatible with that specified by the Accept header 
		if ((response == null) || !this.isRequestedContentTypeCompatible(message, response)) {
			return false;
		}

		/* log debug or trace information about the update of the message context. The debug entry
		 * only inserts the correlation ID and the service name; the trace entry inserts the current
		 * message envelope as well
		 */
		PGUuidStringGenerator uuidGenerator = new PGUuidStringGenerator();
		if (logger.isDebugEnabled() && !logger.isTraceEnabled()) {
			logger.debug("0050.0673", new Object[] {uuidGenerator.getCorrelationIDFromMsgCntx(message), 
																 message.getProperty("VirtualService_Name"), "."});
		} else if (logger.isTraceEnabled()) {
			SOAPEnvelope respEnv = message.getEnvelope();
			String resEnvText = (respEnv != null) ? respEnv.toString() : "_NONE_";
			logger.trace("0050.0673", new Object[] {uuidGenerator.getCorrelationIDFromMsgCntx(message), 
																message.getProperty("VirtualService_Name"), resEnvText});
		}

		// The message's headers are replaced wholesale by the cached response headers, not merged.
		HashMap<String, String> headersFromCache = (HashMap<String, String>) response.get("TRANSPORT_HEADERS");
		Map<String, String> headers = HttpUtils.getHeaders(message);
		headers.clear();
		headers.putAll(headersFromCache);
		
		message.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, response.get(HTTPConstants.MC_HTTP_STATUS_CODE));
		message.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, response.get(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
		message.setProperty("ContentType", response.get("ContentType"));
		// The cached content type is written both as ContentType and as messageType.
		message.setProperty("messageType", response.get("ContentType"));
		byte[] content = (byte[]) response.get("jsonString");
		// A response cached without a body leaves whatever body the message already has.
		if (content != null) {
			message.setHttpResponseBody(content);
		}
		return true;
	}

	private boolean isRequestedContentTypeCompatible(RestMessageContext message, HashMap<String, Object> response) {

		String cachedContentType = (String) response.get("ContentType");
		Map<String, String> headers = HttpUtils.getHeaders(message);
		String requestAcceptHeader = headers.get("Accept");

		// if the current request didn't contain an Accept header or the cached response content type isn't defined
		// the cached response is compatible
		if (StringUtils.isEmpty(requestAcceptHeader) || StringUtils.isEmpty(cachedContentType)) {
			return true;
		}

		MediaType outMediaType = MediaType.valueOf(cachedContentType);
		List<MediaType> mediaTypes = MediaType.parseMediaTypes(requestAcceptHeader);
		MediaType.sortByQualityValue(mediaTypes);
		for (MediaType mediaType : mediaTypes) {
			if (mediaType.isCompatibleWith(outMediaType)) {
				return true;
			}
		}

		// if there wasn't any compatibility between the cached result content type and the Accept
		// header provided in the current request, then the cached response can't be output
		return false;
	}

	/**
	 * Returns true if
	 * <code>message</code> was a cacheable result and was successfully cached.
	 *
	 * @param message - the REST message context for the current service
	 * @return true if
	 * <code>message</code> was a cacheable result and was successfully cached
	 */
	@SuppressWarnings("unchecked")
	public boolean cacheResultIfEnabled(RestMessageContext message) {
		String cacheKey = this.getCacheKey(message);

		if (cacheKey == null) {
			return false;
		}

		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
		Cache resultCache = clusterMgr.getDefaultCacheManager().getCache("MediatorServicesResultsCache");

		byte[] content = message.getHttpResponseBody();
		Map<String, String> headers = HttpUtils.getHeaders(message);
		if (this.isCacheable(message, cacheKey, headers, content, resultCache)) {
			Element el = this.createCacheElement(message, cacheKey, headers, content);
			resultCache.put(el);
			if (logger.isDebugEnabled()) {
				logger.debug("0050.0672", new Object[] {message.getProperty("VirtualService_Name")});
			}
			return true;
		}
		return false;
	}

	private boolean isCacheable(MessageContext message, String cacheKey, Map<String, String> headers, byte[] content,
			Cache resultCache) {

		int contentLength = this.getContentLength(headers, content);
		// Max_Payload_size is in kilobytes and must be set as an Integer, or unboxing fails. -1
		// removes the limit, and a threshold of 64 admits up to 65536 bytes.
		int threshold = (Integer) message.getProperty("Max_Payload_size");
		boolean thresholdHonoured = ((threshold == -1) || (contentLength <= (threshold * 1024)));
		
		// An existing entry is never overwritten here, so it keeps its content and time to live
		// until it expires.
		if (thresholdHonoured && !resultCache.isKeyInCache(cacheKey)) {
			int responseCode = (Integer) message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			// Only 2xx responses to GET requests are cached.
			boolean isSuccessfulResponse = (responseCode >= 200 && responseCode < 300);
			if (!isSuccessfulResponse) {
				return false;
			}

			String httpMethod = (String) message.getProperty("HTTP_METHOD_OBJECT");
			return "GET".equalsIgnoreCase(httpMethod);
		}
		return false;
	}

	private int getContentLength(Map headersMap, byte[] content) {

		// A Content-Length header takes precedence over the actual body length. A non-numeric
		// value throws NumberFormatException.
		String contentLength = (String) headersMap.get("Content-Length");
		if (contentLength != null) {
			return Integer.parseInt(contentLength);
		}
		return (content != null) ? content.length : 0;
	}

	private Element createCacheElement(MessageContext message, String cacheKey, Map<String, String> headers,
			byte[] content) {

		HashMap<String, Object> resultMap = new HashMap<String, Object>();
		if (content != null) {
			resultMap.put("jsonString", content);
		}
		// The headers are copied into a new map, so later changes to the message headers don't
		// reach the cached entry.
		HashMap<String, String> transportHeaders = new HashMap<String, String>(headers);
		resultMap.put("TRANSPORT_HEADERS", transportHeaders);
		resultMap.put(HTTPConstants.MC_HTTP_STATUS_CODE, message.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
		resultMap.put(HTTPConstants.MC_HTTP_STATUS_MESSAGE, message.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
		resultMap.put("ContentType", message.getProperty("ContentType"));

		String virtualServiceName = (String) message.getProperty("VirtualService_Name");
		ServiceResultPayloadUnit resultPayloadUnit = new ServiceResultPayloadUnit();
		resultPayloadUnit.setResultMap(resultMap);
		resultPayloadUnit.setVirtualServiceName(virtualServiceName);
		Element el = new Element(cacheKey, resultPayloadUnit);

		String ttlProp = (String) message.getProperty("ServiceResultCacheElementTimeToLive");
		// Without the property, or when it converts to zero seconds, the element keeps the cache's
		// default time to live.
		if (ttlProp != null) {
			int ttl = this.convertTtlToSeconds(ttlProp);
			if (ttl > 0) {
				el.setTimeToLive(ttl);
			}
		}
		return el;
	}

	/**
	 * Convert a string of the form 1d24h60m (one day, 24 hours, and 60 minutes) to the number of
	 * seconds to wait as its element time out.
	 */
	private int convertTtlToSeconds(String ttl) {
		int days = 0;
		int hours = 0;
		int minutes = 0;

		String ttlPart = ttl;
		if (ttl.contains("d")) {
			String[] dSplit = ttl.split("d");
			days = Integer.parseInt(dSplit[0]);
			if (dSplit.length > 1) {
				ttlPart = dSplit[1];
			}
		}
		if (ttlPart.contains("h")) {
			String[] hSplit = ttlPart.split("h");
			hours = Integer.parseInt(hSplit[0].trim());
			if (hSplit.length > 1) {
				ttlPart = hSplit[1];
			}
		}
		if (ttlPart.contains("m")) {
			String[] mSplit = ttlPart.split("m");
			minutes = Integer.parseInt(mSplit[0].trim());
		}
		return (((days * 24 + hours) * 60 + minutes) * 60);
	}
}

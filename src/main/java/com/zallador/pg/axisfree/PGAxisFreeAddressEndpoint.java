/*
 * Sends a REST request on to a backend HTTP address by filling an IData pipeline and calling
 * HttpImpl.http, then copies the returned status, headers and body back into the message context.
 * send drives the whole flow. It first tries the result cache, then pushes this endpoint as a
 * fault handler and resolves the target URL from the configured address and the client's resource
 * path. Next it converts the request body when the formatter's media type differs, and fills the
 * pipeline with url, method, data, timeouts and headers. ServiceExceptions go to handleException;
 * otherwise processResponse parses the pipeline and the result is offered to the cache, and the
 * pushed handler is popped in a finally block.
 */
package com.zallador.pg.axisfree;

import com.zallador.pg.axisfree.contenttype.AxisFreeContentTypesManager;
import com.zallador.pg.axisfree.formatter.AxisFreeMessageFormatter;
import com.zallador.pg.axisfree.isserver.HttpImpl;
import com.zallador.pg.axisfree.isserver.SecurityImpl;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.config.downtime.DowntimeDetector;
import com.zallador.pg.config.endpoints.HttpMethod;
import com.zallador.pg.config.endpoints.RoutingEPConfiguration;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.exceptions.DowntimeException;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.result.ResultCacheManager;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.ServiceFinderMatch;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.util.IDataMap;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang3.StringUtils;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;

public class PGAxisFreeAddressEndpoint extends
		BaseEndpoint {
	private static final PGLoggingResources LoggingResource = new PGLoggingResources(
			PGAxisFreeAddressEndpoint.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME); 
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	private static final QName ROUTING_METHOD = new QName(
			MediatorContextVariableType.ROUTING_METHOD.getName());

	private static final WmJournalLogger logger = LoggingResource.logger();

	/**
	 * Placeholder in the endpoint address marking where the client's resource path is appended;
	 * getServicePath cuts the address at this token.
	 */
	private static final String RESOURCE_PATH_TOKEN = "${sys:resource_path}";

	/**
	 * Shared zero-length body, used for GET requests and for responses that carry no body.
	 */
	private static final byte[] EMPTY_ARRAY = new byte[] {};

	/**
	 * Set once by the static block, and only when the configured bean has the right type; while
	 * null, handleException skips downtime mapping.
	 */
	private static DowntimeDetector downtimeDetector;

	/**
	 * Injected by the factory bean. If it is null, both cache helpers catch the resulting
	 * exception, so the request still goes to the backend and is simply not cached.
	 */
	private ResultCacheManager resultCacheManager;

	static {
		Object bean = ConfigUtil.getInstance().getBean("downtimeDetector");

		if (bean instanceof DowntimeDetector) {
			downtimeDetector = (DowntimeDetector) bean;
		}

	}

	/**
	 * Gives the "messageType" property, which selects the formatter in send; a non-String value
	 * would fail the cast.
	 */
	private static String getMessageFormatterProperty(MessageContext msgContext) {
		String messageFormatterProperty = null;

		Object property = msgContext.getProperty("messageType");
		if (property != null) {
			messageFormatterProperty = (String) property;
		}

		return messageFormatterProperty;
	}

	public void send(MessageContext messageContext) {

		RestMessageContext msgCtx = (RestMessageContext) messageContext;

		// On a cache hit the response is already filled, so the method returns before any fault
		// handler is pushed or the backend is called.
		if (populatFromCacheSafe(msgCtx))
			return;

		try {

			msgCtx.pushFaultHandler(this);

			String url = getDefinition().getAddress();
			// service.url keeps the address up to the resource-path token (with any dynamic
			// endpoint substituted), while url below also gets the client's path, query and
			// fragment.
			msgCtx.setProperty("service.url", getServicePath(msgCtx, url));
			String urlFile = getRequestedUrlFile(msgCtx);
			url = resolveResourcePathToken(msgCtx, url, urlFile);
			msgCtx.setTo(new EndpointReference(url));

			URI uri = new URI(url);
			final HttpMethod httpMethodLocal = getHttpMethod(msgCtx);
			// Rejects methods other than GET, POST, PUT, DELETE and PATCH, and schemes other than
			// http and https, before anything is sent.
			validateParameters(uri, httpMethodLocal);
			msgCtx.setProperty("HTTP_METHOD", httpMethodLocal
					.name());

			logger.debugString("PGAxisFreeAddressEndpoint#send - request: "
					+ httpMethodLocal + " " + url);

			PGMessageSerializationHandlerAxisFree serialHandler = (PGMessageSerializationHandlerAxisFree) messageContext
					.getProperty("messageSerializationHandlerKey");

			if (serialHandler != null) {
				serialHandler
						.setContextBeforeSendingProviderRequest(msgCtx.getService().getDisplayName(), msgCtx);
			}

			AxisFreeContentTypesManager mgr = (AxisFreeContentTypesManager) ConfigUtil.getInstance()
					.getBean("contentTypeHandlerAxisFree");

			AxisFreeConfiguration axisFreeConfig = mgr
					.getAxisFreeConfiguration();

			String messageFormatString = getMessageFormatterProperty(messageContext);

			// The formatter may be null for an unknown message type; then the address stays as
			// resolved and the content type falls back to the request's own.
			AxisFreeMessageFormatter axisFreeFormatter = axisFreeConfig
					.getMessageFormatter(messageFormatString);

			URL targetAddress = new URL(url);

			String contentType = null;

			if (axisFreeFormatter != null) {
				OMOutputFormat format = new OMOutputFormat();

				targetAddress = axisFreeFormatter.getTargetAddress(
						messageContext, format, targetAddress);

				contentType = axisFreeFormatter.getContentType(messageContext,
						"UTF-8");
			}

			if (contentType == null) {
				contentType = msgCtx.getContentType();
			}

			// Conversion runs before the badgerfish rename below, so convertRequestContent still
			// compares against the formatter's original media type.
			convertRequestContent(msgCtx, httpMethodLocal, axisFreeFormatter, contentType);

			Map<String, String> httpHeaders = HttpUtils.getHeaders(msgCtx);

			if ("application/json/badgerfish".equals(parseContentType(contentType))) {
				contentType = "application/json";
			}
			HttpUtils.setHeaderValue(httpHeaders, "Content-Type",
					contentType);

			// HttpImpl.http reads the url, method, contenttype, data, connectTimeout, timeout and
			// headers keys from this IData, and processResponse later reads "header" and "body"
			// back from the same object.
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();

			if (targetAddress != null) {
				idc.insertAfter("url", targetAddress.toString());
			} else {
				idc.insertAfter("url", url);
			}

			idc.insertAfter("method", httpMethodLocal.toString());
			// Only non-GET requests carry a body; for GET the request body is replaced with the
			// empty array so no stale payload remains.
			if (httpMethodLocal != HttpMethod.GET) {
				if (contentType != null) {
					idc.insertAfter("contenttype", contentType);
				}

				addData(msgCtx, idc);
			} else {
				msgCtx.setHttpRequestBody(EMPTY_ARRAY);
			}

			configureConnectTimeout(idc);
			configureReadTimeout(idc);

			addHttpHeaders(msgCtx, idc);

			// Only the cursor is released here; the input IData itself is still passed to the HTTP
			// call.
			idc.destroy();

			// Update native info event
			msgCtx.getPgMenWrapper().updateNativeRequestEvent(msgCtx);

			// Client key material is set only for https with an SSL configuration; the finally
			// block clears it and marks the context as a response even when the call fails.
			try {
				enableSSL(uri);
				HttpImpl.http(input);
			} catch (ServiceException e) {
				handleException(msgCtx, e);
			} finally {
				disableSSL(uri);
				msgCtx.setResponse(true);
			}

			// Update native info event
			msgCtx.getPgMenWrapper().updateNativeResonseEvent(msgCtx);
			// The response is parsed and cached only while no response body is present on the
			// context. processResponse throws for status 400 and above, so such responses never
			// reach the cache.
			if (msgCtx.getHttpResponseBody() == null) {
				processResponse(msgCtx, input);
				cacheResponseSafe(msgCtx);
			}

		} catch (PGException e) {
			// PGExceptions, including the status error from processResponse, pass through
			// unchanged; any other failure is wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Failed to invoke IS service", e);
		} finally {
			// Pops only when this endpoint is still on top, because handleException may already
			// have popped the handler this method pushed.
			Stack faultStack = msgCtx.getFaultStack();
			if (faultStack != null && !faultStack.isEmpty()
					&& faultStack.peek() == this) {
				faultStack.pop();
			}
		}
	}

	private void convertRequestContent(RestMessageContext msgCtx,
			HttpMethod httpMethodLocal, AxisFreeMessageFormatter axisFreeFormatter, String contentType) {
		if (contentType == null) {
			return; //No content to convert.
		}

		// Rewrites the body only for methods that carry one, excluding DELETE, and only when the
		// media types differ once parameters are ignored. For example, request "application/xml;
		// charset=UTF-8" against target "application/json" differ, so the formatter writes UTF-8
		// output and the content type becomes "application/json". A request without a content type
		// counts as different, and without a formatter nothing changes.
		if (httpMethodLocal != HttpMethod.GET
				&& httpMethodLocal != HttpMethod.DELETE
						&& !parseContentType(contentType).equals(parseContentType(msgCtx.getContentType()))) {

			OMOutputFormat format = new OMOutputFormat();
			format.setCharSetEncoding("UTF-8");

			ByteArrayOutputStream out = new ByteArrayOutputStream(2000);

			if (axisFreeFormatter != null) {
				axisFreeFormatter.writeTo(msgCtx, format, out, false);
				msgCtx.setHttpRequestBody(out.toByteArray());
				msgCtx.setContentType(contentType);
			}
		}

	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	/**
	 * Caching failures are only logged at debug level, so a broken cache never fails a response
	 * that was already received.
	 */
	private void cacheResponseSafe(RestMessageContext message) {
		try {
			ResultCacheManager cacheManager = getResultCacheManager();
			cacheManager.cacheResultIfEnabled(message);
		} catch (Exception e) {
				logger.debugString(
						"Failure occurred in result cache processing: "
								+ e.toString());
		}
	}

	/**
	 * Returns true only when the cache manager reports that it filled the response; any exception
	 * yields false so the backend is called instead.
	 */
	private boolean populatFromCacheSafe(RestMessageContext message) {
		try {
			ResultCacheManager cacheManager = getResultCacheManager();
			return cacheManager.populateResponseFromCache(message);
		} catch (Exception e) {
				logger.debugString("Failed to populate response from cache. Exception message: "+e.getLocalizedMessage()); 
		}
		return false;
	}

	private void handleException(RestMessageContext msgCtx, Exception exception)
			throws Exception {

		// A message containing "Authorization Required:" becomes a 401 status with that message as
		// its text; nothing is thrown and the fault stack is left alone.
		if (exception.getMessage().contains("Authorization Required:")) {
			setHttpStatus(msgCtx, Integer.toString(401), exception.getMessage());

		} else {
			// Downtime detection inspects the cause when there is one, otherwise the exception
			// itself; a detected downtime replaces the exception and is tagged with the versioned
			// service name.
			Throwable cause = exception.getCause();

			if (cause == null)
				cause = exception;

			if (downtimeDetector != null) {
				DowntimeException downtimeException = downtimeDetector
						.getDowntimeException(cause);

				if (downtimeException != null) {
					downtimeException.setVsName(VersioningUtils
							.getServiceNameWithVersion(msgCtx));
					exception = downtimeException;
				}
			}

			// With no fault handler left, the (possibly replaced) exception propagates to send's
			// catch blocks.
			if (msgCtx.getFaultStack().isEmpty())
				throw exception;

			// Otherwise the top handler is popped and given the fault, and the error event is
			// recorded with the same exception.
			msgCtx.getFaultStack().pop().handleFault(msgCtx,
					exception);
			msgCtx.getPgMenWrapper().updateErrorEvent(msgCtx, exception);
		}

	}

	private String getServicePath(RestMessageContext msgCtx, String address) {
		int dynamicRouteAliasIndex = address
				.indexOf("${sys:dyn-Endpoint}");
		int resourcePathIndex = address.indexOf(RESOURCE_PATH_TOKEN);

		if (dynamicRouteAliasIndex != -1
				&& (resourcePathIndex == -1 || dynamicRouteAliasIndex < resourcePathIndex)) {

			String url = (String) msgCtx
					.getProperty("pg.dynamicURL");
			String quotedRegex = Pattern
					.quote("${sys:dyn-Endpoint}");
			address = address.replaceFirst(quotedRegex, url);

			resourcePathIndex = address.indexOf(RESOURCE_PATH_TOKEN);

		}

		if (resourcePathIndex != -1) {
			address = address.substring(0, resourcePathIndex);
		}
		return address;
	}

	private String resolveResourcePathToken(RestMessageContext msgCtx,
			String address, String resourcePath) {
		String servicePath = getServicePath(msgCtx, address);

		// The token is looked for in the original address. Without it the client's resource path
		// is not appended at all; with it, the path follows the service path after
		// VersioningUtils.removeTrailingSlash.
		int resourcePathIndex = address.indexOf(RESOURCE_PATH_TOKEN);
		if (resourcePathIndex != -1) {
			return VersioningUtils.removeTrailingSlash(servicePath)
					+ resourcePath;
		} else {
			return servicePath;
		}
	}

	private void validateParameters(URI uri, HttpMethod httpMethod) {
		switch (httpMethod) {
		case GET:
		case POST:
		case PUT:
		case DELETE:
		case PATCH:
			break;
		default:
			throw new IllegalArgumentException("HTTP method " + httpMethod);
		}

		if (uri == null) {
			throw new IllegalArgumentException("Endpoint URL not specified");
		}
		if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https")) {
			throw new IllegalArgumentException("URI scheme " + uri);
		}
	}

	private void configureConnectTimeout(IDataCursor idc) {
		// Zero means no connect timeout is configured, and then the key is left out so the HTTP
		// call uses its own default.
		if (getConnectTimeoutDuration() != 0) {
			idc.insertAfter("connectTimeout",
					Long.toString(getConnectTimeoutDuration()));
		}
	}

	private void configureReadTimeout(IDataCursor idc) {
		// The endpoint's own timeout takes precedence over the routing configuration bean; if both
		// give 0, no "timeout" key is sent.
		long duration = getDefinition().getTimeoutDuration();
		if (duration == 0) {
			duration = getReadTimeoutFromBean();
		}
		if (duration != 0) {
			idc.insertAfter("timeout", Long.toString(duration));
		}
	}

	private static long getReadTimeoutFromBean() {
		String readTimeout = RoutingEPConfiguration.get_instance()
				.getReadTimeOut();
		long retval = 0;
		if (readTimeout != null) {
			// The configured value is multiplied by 1000, so "30" becomes 30000; a non-numeric
			// value throws NumberFormatException.
			retval = Integer.parseInt(readTimeout) * 1000;
		}
		return retval;
	}

	private void enableSSL(URI uri) throws Exception {
		// Installs the key and certificate chain named by the SSL configuration's aliases before
		// an https call; disableSSL is the matching cleanup in send's finally block.
		if (sslCfg != null && "https".equals(uri.getScheme())) {
			IData input = IDataFactory.create(0);
			IDataCursor idc = input.getCursor();
			idc.insertAfter("keyStoreAlias",
					sslCfg.getKeyStoreAlias());
			idc.insertAfter("keyAlias", sslCfg.getKeyAlias());
			idc.destroy();
			SecurityImpl.setKeyAndChainUsingKeyStore(Values.use(input));
		}
	}

	private void disableSSL(URI uri) throws Exception {
		if (sslCfg != null && "https".equals(uri.getScheme())) {
			SecurityImpl.clearKeyAndChain(null);
		}
	}

	private void addHttpHeaders(RestMessageContext msgCtx, IDataCursor idc) {
		Map<String, String> httpHeaders = HttpUtils.getHeaders(msgCtx);

		List<String> keys = new ArrayList<String>();
		HttpMethod httpMethodLocal = getHttpMethod(msgCtx);
		// Keys are collected first and removed afterwards, because removing during keySet
		// iteration would throw ConcurrentModificationException. Connection, Transfer-Encoding and
		// Host are always dropped, and Content-Length is dropped for GET, all matched
		// case-insensitively.
		for (String key : httpHeaders.keySet()) {
			if (httpMethodLocal == HttpMethod.GET
					&& "Content-Length".equalsIgnoreCase(key)) {
				keys.add(key);
			}
			if ("Connection".equalsIgnoreCase(key)) {
				keys.add(key);
			}
			if ("Transfer-Encoding".equalsIgnoreCase(key)){
				keys.add(key);
			}
			if ("Host".equalsIgnoreCase(key)){
				keys.add(key);
			}
		}

		// Clean up headers
		for (String key : keys) {
			httpHeaders.remove(key);
		}

		// The headers key is added only when some header remains after the cleanup.
		if (!httpHeaders.isEmpty()) {
			idc.insertAfter("headers", new IDataMap(httpHeaders)
			.getIData());

		}
	}

	/**
	 * Resolves the HTTP method to use, taking the custom routing method
	 * context variable into account.
	 */
	private HttpMethod getHttpMethod(RestMessageContext msgCtx) {
		// The endpoint's configured method wins; only when it is null does the HTTP_METHOD_OBJECT
		// property decide, and valueOf throws for an unknown or null name.
		HttpMethod localHttpMethod = getHttpMethod();
		if (localHttpMethod == null) {
			String methodName = (String) msgCtx.getProperty("HTTP_METHOD_OBJECT");
			localHttpMethod = HttpMethod.valueOf(methodName);
		}

		if (localHttpMethod != null) {
			String method = localHttpMethod.name();

			// For a custom method, a String routing-method context variable is upper-cased, so
			// "patch" resolves to PATCH; otherwise the HTTP_METHOD_OBJECT property is used again.
			if (localHttpMethod.toString().equalsIgnoreCase("custom")
					&& msgCtx != null) {
				// Get http verb from the routing method context variable
				Serializable varMethod;
				varMethod = ContextVariableManager.inst()
						.getContextVariableValue(ROUTING_METHOD, msgCtx);

				if (varMethod != null && varMethod instanceof String) {
					String userSpecifiedMethod = (String) varMethod;
					if (logger.isDebugEnabled()) {
						logger.debug("0110.0032", new Object[] {
								pgUgen.getCorrelationIDFromMsgCntx(msgCtx),
								msgCtx.getService().getDisplayName(),
								userSpecifiedMethod });
					}
					method = userSpecifiedMethod.toUpperCase();
				} else {
					method = (String) msgCtx
							.getProperty("HTTP_METHOD_OBJECT");
					if (logger.isDebugEnabled()) {
						logger.debug("0110.0033", new Object[] {
								pgUgen.getCorrelationIDFromMsgCntx(msgCtx),
								msgCtx.getService().getDisplayName(), method });
					}
				}
			}

			return HttpMethod.valueOf(method);
		}

		return null;
	}

	private void addData(RestMessageContext msgCtx, IDataCursor idc)
			throws IOException {
		// The body is wrapped as an IData with a single "bytes" entry under "data"; a null body
		// adds no data key.
		byte[] bytes = msgCtx.getHttpRequestBody();
		if (bytes != null) {
			idc.insertAfter("data", new IDataMap("bytes", bytes)
			.getIData());
		}
	}

	/**
	 * Removes the APIKey parameter if the header parameter is set
	 * 
	 * @param queryOption
	 * @return
	 */
	private String handleApiKey(RestMessageContext msgCtx, String queryOption) {
		if (queryOption == null) {
			return null;
		}
		// Query parameters are filtered only when the API key arrives as a header, as signalled by
		// the pg.apiKey.headerParam property.
		if (MessageContextUtils.getProperty(msgCtx,
				"pg.apiKey.headerParam") == null) {
			return queryOption;
		}

		StringBuilder sb = new StringBuilder();
		// The query is expected to start with its separator, which substring(1) drops. Parameters
		// are then rebuilt, skipping any named APIKey in any case: "?APIKey=abc&x=1&flag" becomes
		// "?x=1&flag", and removing every parameter yields null.
		String[] fullParams = queryOption.substring(1).split(
				"&");
		for (int i = 0; i < fullParams.length; i++) {
			String param = fullParams[i];
			int index = param.indexOf("=");
			if (index != -1) {
				String name = param.substring(0, index);
				if (!name.equalsIgnoreCase("APIKey")) {
					//Preserve the Question Mark or the & character
					sb.append(sb.length() == 0 ? '?'
							: '&');
					sb.append(name);
					//Preserve the value of the parameter, it could be null in which case just the equal sign is followed by the parameter name
					sb.append(param.substring(index));
					
				}
			} else {
				sb.append(sb.length() == 0 ? '?'
						: '&');
				sb.append(param);
			}
		}

		if (sb.length() == 0) {
			return null;
		}
		return sb.toString();
	}

	public String getRequestedUrlFile(RestMessageContext msgCtx) {
		// Builds the resource path followed by the filtered query and the fragment, concatenated
		// as they are, so each part must carry its own leading separator.
		ServiceFinderMatch requestUrl = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
		String file = requestUrl.getResourcePath();
		String queryOption = handleApiKey(msgCtx,
				requestUrl.getQueryOption());
		if (queryOption != null) {
			file += queryOption;

		}
		String fragmentOption = requestUrl.getFragmentOption();
		if (fragmentOption != null) {
			file += fragmentOption;

		}

		return file;
	}

	private void processResponse(RestMessageContext msgCtx, IData result)
			throws IOException, URISyntaxException {
		IDataCursor output = result.getCursor();

		// The status and header lines are applied only when the pipeline has a "header" entry.
		if (output.first("header")) {
			IData header = IDataUtil.getIData(output, "header");
			IDataCursor headerCursor = header.getCursor();

			String statusCode = IDataUtil.getString(headerCursor,
					"status");
			String statusMessage = IDataUtil.getString(headerCursor,
					"statusMessage");

			IData lines = IDataUtil.getIData(headerCursor, "lines");

			headerCursor.destroy();

			setHttpStatus(msgCtx, statusCode, statusMessage);
			setHttpHeaders(msgCtx, lines);
		}

		byte[] body = EMPTY_ARRAY;
		// The body arrives as a Values entry with a "bytes" key; without a "body" entry the empty
		// array is used.
		if (output.first("body")) {
			Values values = (Values) output.getValue();
			body = (byte[]) values.get("bytes");
		}

		msgCtx.setHttpResponseBody(body);

		String responseContentType = msgCtx.getResponseContentType();
		// Without a response content type, the request's ContentType property is used instead,
		// with form-urlencoded mapped to "application/xml".
		if (responseContentType == null
				|| StringUtils
				.isEmpty(responseContentType)) {
			responseContentType = (String) msgCtx
					.getProperty("ContentType");
			if (responseContentType != null
					&& responseContentType
					.contains("application/x-www-form-urlencoded")) {
				responseContentType = "application/xml";
			}
		}

		// The charset is stored separately as CHARACTER_SET_ENCODING, and ContentType keeps only
		// the media type, for example "text/xml" from "text/xml; charset=ISO-8859-1".
		if (responseContentType != null) {
			String charSetEnc = BuilderUtil
					.getCharSetEncoding(responseContentType);

			if (charSetEnc != null) {
				msgCtx.setProperty("CHARACTER_SET_ENCODING", charSetEnc);
			}

			responseContentType = parseContentType(responseContentType);
			msgCtx.setProperty("ContentType",
					responseContentType);

		}

		PGMessageSerializationHandlerAxisFree serialHandler = (PGMessageSerializationHandlerAxisFree) msgCtx
				.getProperty("messageSerializationHandlerKey");

		if (serialHandler != null) {
			serialHandler.saveInitialReceiverContext(msgCtx);
		}

		// The check reads the context property, so it fires after the headers and body are stored.
		// It also fires for a status set earlier, such as the 401 from handleException, when the
		// pipeline has no header.
		if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
			int code = (Integer) msgCtx
					.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			if (code >= 400) {
				throw new PGException(PGAxisFreeAddressEndpoint.class, 
						"0050.0352", new Object[] { code });
			}
		}
	}

	private String parseContentType(String contentType) {
		String val = null;

		// Gives the part before the first ';', for example "application/json" from
		// "application/json; charset=UTF-8", or null for a null or empty type.
		if (!StringUtils.isEmpty(contentType)) {
			int endIndex = contentType.indexOf(";");

			val = (endIndex != -1) ? contentType.substring(0, endIndex)
					: contentType;
		}

		return val;
	}

	private void setHttpHeaders(RestMessageContext msgCtx, IData lines)
			throws URISyntaxException {
		if (lines != null) {
			Map<String, String> httpHeaders = HttpUtils.getHeaders(msgCtx);

			String xForwardedfor = null;

			// Client headers are replaced wholesale by the backend's lines, except
			// X-Forwarded-For, which is kept and re-added under its canonical name. Duplicate
			// backend keys overwrite each other, so the last line wins.
			for (String key : httpHeaders.keySet()) {
				if (key.equalsIgnoreCase("X-Forwarded-For")) {
					xForwardedfor = httpHeaders.get(key);
				}
			}

			httpHeaders.clear();

			IDataCursor lineCursor = lines.getCursor();

			while (lineCursor.next()) {

				String key = lineCursor.getKey();
				String value = IDataUtil.getString(lineCursor);
				if ("Set-Cookie".equalsIgnoreCase(key)) {
					value = adjustCookiePath(msgCtx, value);
				}

				httpHeaders.put(key, value);
			}

			if (xForwardedfor != null) {
				httpHeaders.put("X-Forwarded-For", xForwardedfor);
			}

			lineCursor.destroy();
		}
	}

	private String adjustCookiePath(RestMessageContext msgCtx, String cookieString) {
		// Rewrites the cookie's Path to the client-facing service path. The result is the original
		// string with every path attribute removed and "; Path=" plus that path appended, so
		// "id=1; Path=/b; HttpOnly" with "/gw/svc" gives "id=1; HttpOnly; Path=/gw/svc". The
		// string comes back unchanged only when parsing yields no cookie.
		List<HttpCookie> cookies = HttpCookie.parse(cookieString);
		ServiceFinderMatch requestUrl = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
		String servicePath = requestUrl.getServicePath();
		for (Iterator iterator = cookies.iterator(); iterator.hasNext();) {
			HttpCookie cookie = (HttpCookie) iterator.next();
			cookie.setPath(servicePath);
			return cookieString.replaceAll("(?i);\\s*path=[^;]*", "") + "; Path=" + servicePath;
		}

		return cookieString;
	}

	private void setHttpStatus(RestMessageContext msgCtx, String statusCode, String statusMessage) {
		HTTPResponse response = (HTTPResponse) msgCtx.getHttpResponse();
		// Integer.valueOf throws for a non-numeric or null status. The code is written both to the
		// server response header and to the context properties that processResponse checks.
		int code = Integer.valueOf(statusCode);
		response.getHeader().setResponse(code, statusMessage);
		msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
		msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
	}

	public void setResultCacheManager(ResultCacheManager resultCacheManager) {
		this.resultCacheManager = resultCacheManager;
	}

	public ResultCacheManager getResultCacheManager() {
		return resultCacheManager;
	}

}

package com.zallador.pg.http;

import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.onlyforprototype.PGPropertyPlaceholderConfigurer;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Handles HTTP content type (including transport headers) logic of Proxy Gateway for HTTP.
 *
 */
public class PGMessageSerializationHandlerHttp {

	/**
	 * Instance fields carry state between calls. saveInitialSenderContext must run first, and the
	 * request-side method sets finalRequestSideFormatter for the response side.
	 */
	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(PGMessageSerializationHandlerHttp.class, ILoggerProvider.LoggingFacility.ROUTING);
	protected static final PGLogger logger = LOG_RES.logger();
	
	/** HTTP method from consumer request. */
	private String httpMethodFromConsumer=null;
	/** Content-Type header from consumer request. */
	private String contentTypeFromConsumer=null;
	/** Content-Type from provider response. */
	private String contentTypeFromProvider=null;
	/** Accept header from consumer request. */
	private String acceptFromConsumer=null;
	/** Formatter from start of SEND1 Zone. */
	private String initialRequestSideFormatter=null;
	/** Formatter applied on Consumer Req Side. */
	private String finalRequestSideFormatter=null; 

	/**
	 * Saves consumer Content-Type and Accept headers and ContentType and messageType context variables.
	 * Stores final values for later usage.
	 *
	 * @param msgCtx
	 */
	public void saveInitialSenderContext(RestMessageContext msgCtx) {
		Map transportHeaders = HttpUtils.getRequestHeaders(msgCtx);
		if (transportHeaders != null) {
			acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
			// A missing Accept defaults to application/json and is written back into the request
			// headers. The flag records that it was added.
			if (acceptFromConsumer == null) {
				acceptFromConsumer = "application/json";
				msgCtx.setProperty("pg.isAccept.added", "true");
				transportHeaders.put("Accept",acceptFromConsumer);
			}
		}
		
		contentTypeFromConsumer = (String) msgCtx.getProperty("ContentType");
		initialRequestSideFormatter = (String) msgCtx.getProperty("messageType");
		httpMethodFromConsumer = (String) msgCtx.getProperty("HTTP_METHOD");
	}
	
	/**
	 * Calculates appropriate content type and sets it to be used in SEND1 Zone.
	 * Overrides contentType and messageType context variables. Updates REST message properties with these values.
	 *
	 * @param proxyName
	 * @param msgCtx
	 */
	public void setContextBeforeSendingProviderRequest(String proxyName,RestMessageContext msgCtx) {

		/* Valid for Provider request */
		String builderTypeSpecified = null;
		String httpMethodToProvider=null;

		String formatterType = (String) msgCtx.getProperty("messageType");
		String name = MediatorContextVariableType.BUILDER_TYPE.getName();
		String builderType = (String) msgCtx.getProperty(name);
		
		Map transportHeaders= HttpUtils.getRequestHeaders(msgCtx);
		builderTypeSpecified = builderType;
		httpMethodToProvider = (String) msgCtx.getProperty("HTTP_METHOD");
	
		String messageType = (String) ContextVariableManager.inst().getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		// Compares the current message type with the one saved by saveInitialSenderContext. Both
		// null counts as unchanged.
		boolean messageTypeIsUnchanged = valuesDidNotChange(messageType, initialRequestSideFormatter);
		
		if (transportHeaders != null) {
			
			removeHostHeader(transportHeaders);

			acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Accept", null);
			
			if (acceptFromConsumer != null)
				msgCtx.setProperty(name,acceptFromConsumer);
		}

		String method = null;
		// The provider-side method wins over the consumer's. If both are empty, method stays null.
		if (StringUtils.isNotEmpty(httpMethodToProvider)) {
			method = httpMethodToProvider;
		} else if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
			method = httpMethodFromConsumer;
		}

		// && binds tighter than ||, so DELETE always takes this branch and GET only when the
		// message type is unchanged. A missing Content-Type header defaults to form-urlencoded.
		if ((messageTypeIsUnchanged && "GET".equals(method)) || "DELETE".equals(method)) {
			String tempContentTypeFromConsumer = HttpUtils.getHeaderValue(transportHeaders, "Content-Type", null);
			if(tempContentTypeFromConsumer == null){
				formatterType = "application/x-www-form-urlencoded";
			}else {
				formatterType = tempContentTypeFromConsumer;
			}
		} else if (messageTypeIsUnchanged && "application/x-www-form-urlencoded".equals(contentTypeFromConsumer)) {
			formatterType = "application/x-www-form-urlencoded";
		}

		// Fallback order is the messageType property, then the initial request formatter, then the
		// consumer Content-Type.
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = initialRequestSideFormatter;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = contentTypeFromConsumer;
		}
	
		//set the content type for formatter
		msgCtx.setProperty("messageType", formatterType);
		msgCtx.setProperty("ContentType", formatterType);
		finalRequestSideFormatter=formatterType;
		
		// builderTypeSpecified was read before the Accept override above. So a non-empty original
		// builder type wins over Accept, and Accept is used only when it is empty.
		if (StringUtils.isNotEmpty(builderTypeSpecified)) {
			builderType=builderTypeSpecified;
		} else if (StringUtils.isNotEmpty(acceptFromConsumer)) {
			builderType=acceptFromConsumer;
		}
		
		msgCtx.setProperty(name, builderType);
		
		if (logger.isTraceEnabled())
			logger.trace("0104.0025", new Object[]{proxyName, contentTypeFromConsumer, acceptFromConsumer, formatterType,builderType});
	}

	/**
	 * Removes only the first key matching Host, ignoring case. The break matters: continuing the
	 * for-each after a removal would, for standard maps, throw ConcurrentModificationException.
	 */
	private void removeHostHeader(Map transportHeaders) {
		Set<String> headersKey = transportHeaders.keySet();
		for (String key : headersKey) {
			if ("Host".equalsIgnoreCase(key)) {
				transportHeaders.remove(key);
				break;
			}
		}
	}
	
	/**
	 * Calculates appropriate content type and sets it to be used in RECEIVER1 Zone (before sending response to consumer).
	 * Overrides contentType and messageType context variables.
	 *
	 * @param msgCtx
	 */
	public void setContextBeforeConsumerResponse(RestMessageContext msgCtx) {
		// Response formatter order is the message type variable, then the consumer Accept, then
		// the final request-side formatter.
		String formatterType = (String) ContextVariableManager.inst().getContextVariableValue(MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
			formatterType = acceptFromConsumer;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = finalRequestSideFormatter;
		}

		// Form-urlencoded is not used for responses and is mapped to application/xml.
		if ("application/x-www-form-urlencoded".equals(formatterType)) {
			formatterType = "application/xml";
		}

		// set the formatter
		msgCtx.setProperty("messageType", formatterType);

		if (logger.isTraceEnabled()) {
			Service service = msgCtx.getService();
			String serviceName = VersioningUtils.getServiceNameWithVersion(service);
			logger.trace("0104.0026", new Object[] {serviceName, contentTypeFromProvider, formatterType});
		}
	}

	/**
	 * Saves the provider content type and sets the messageType for the response,
	 * either from the provider or from the builder type, depending on configuration.
	 *
	 * @param msgCtx
	 */
	public void saveInitialReceiverContext(RestMessageContext msgCtx) {

		String initialResponseSideFormatter = null;
		contentTypeFromProvider = (String) msgCtx.getProperty("ContentType");
		initialResponseSideFormatter = (String) msgCtx.getProperty(MediatorContextVariableType.BUILDER_TYPE.getName());

		String useNativeServiceContentType = "true";

		if (PGPropertyPlaceholderConfigurer.getInstance().getAllProperties() != null) {
			useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getInstance().getAllProperties()
					.getProperty("pg.use.native.contentType", "true");		
		}

		// The property defaults to true. Boolean.parseBoolean accepts only "true" in any case, so
		// any other value, e.g. "yes", selects the builder type path.
		if (useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType)) {

			if ("*/*".equals(initialResponseSideFormatter)) {
				if (StringUtils.isNotEmpty(contentTypeFromProvider)) {
					msgCtx.setProperty("messageType", contentTypeFromProvider);
				}
			} else if (StringUtils.isNotEmpty(initialResponseSideFormatter)) {
				msgCtx.setProperty("messageType", initialResponseSideFormatter);
			}
			
		}else{
			// Set even when the provider sent no Content-Type, in which case messageType becomes
			// null.
			msgCtx.setProperty("messageType", contentTypeFromProvider);
		}
	}

	/**
	 * Method to verify any values are altered or not. 
	 * @param value1 value
	 * @param value2 value
	 * @return true if values are equal otherwise return false.
	 */
	private boolean valuesDidNotChange(String value1, String value2) {
		// Null-safe equality: two nulls are equal, and one null is not.
		boolean areEqual = false;
		
		if (value1 == null) {
			areEqual = value2 == null;
		} else if (value2 == null) {
			areEqual = false;
		} else {
			areEqual = value1.equals(value2);
		}
		
		return areEqual;
	}
	
}

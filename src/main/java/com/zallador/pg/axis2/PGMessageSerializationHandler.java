/*
 * Chooses which Axis2 message type (serializer) and builder type each leg of a gateway exchange
 * uses: the consumer request, the provider request, the provider response, and the consumer
 * response or fault. The instance fields carry values from one call to the next. The request-side
 * methods (saveInitialSenderContext, then setContextBeforeSendingProviderRequest) must run on the
 * same instance before the response-side ones, which fall back on the recorded Accept header and
 * final request formatter. Values are read from and written to the MessageContext properties and
 * to the mediator context variables MESSAGE_TYPE and BUILDER_TYPE.
 */
package com.zallador.pg.axis2;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.axis2.contenttype.DefaultContentTypeHandler;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.axis2.Constants;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.StringUtils;

/**
 * PGMessageSerializationHandler is responsible for changing the messageType that 
 * inbound and outbound message are serialized/deserialized with .
 */
public class PGMessageSerializationHandler {

	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(
			PGMessageSerializationHandler.class, PGLoggingResources.LoggingFacility.MED_INSEQMSG);
	protected static final WmJournalLogger logger = LOG_RES.logger();

	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	private String builderTypeSpecified = null;
	private String httpMethodFromConsumer = null;
	private String contentTypeFromConsumer = null;
	private String contentTypeFromProvider = null;
	private String httpMethodToProvider = null;
	private String acceptFromConsumer = null;
	/**
	 * Message type of the consumer request as received; a MESSAGE_TYPE variable equal to it means
	 * mediation did not change the format.
	 */
	private String initialRequestSideFormatter = null;
	/**
	 * Formatter used toward the provider; it is the last fallback when picking the consumer
	 * response or fault formatter.
	 */
	private String finalRequestSideFormatter = null;
	private String initialResponseSideFormatter = null;
	private String finalResponseSideFormatter = null;

	/**
	 * Records the consumer's Accept, Content-Type, message type and HTTP method. When Accept is
	 * absent and the service lacks the pg.soapservice parameter, it writes an Accept header into
	 * the transport headers: the service's configured default response type, or application/json.
	 */
	public void saveInitialSenderContext(MessageContext msgCtx) {

		Map transportHeaders = (Map) msgCtx
				.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

		if (transportHeaders != null) {
			acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders,
					HTTPConstants.HEADER_ACCEPT, null);
			if (acceptFromConsumer == null) {

				DefaultContentTypeHandler cntTypeHdlr = (DefaultContentTypeHandler) ConfigUtil
						.getInstance().getBean("defaultContentTypeHandler");
				AxisService axisService = msgCtx.getAxisService();
				boolean shldChangeAccept = false;
				// If there is no AxisService, shldChangeAccept stays false, so
				// axisService.getName() below is never reached with a null service.
				if (axisService != null) {
					Object PGSOAPService = axisService.getParameterValue("pg.soapservice");
					shldChangeAccept = PGSOAPService == null;
				}
				if (shldChangeAccept) {
					String serviceName = axisService.getName();
					String defaultResponseContentTypeForService = cntTypeHdlr
							.getDefaultResponseContentTypeForService(serviceName);
					if (defaultResponseContentTypeForService != null) {
						if (logger.isDebugEnabled()) {
							String displayName = VersioningUtils
									.getServiceNameWithVersion(axisService);
							logger.debug("0110.0018",
									new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx),
											displayName, defaultResponseContentTypeForService });
						}
						acceptFromConsumer = defaultResponseContentTypeForService;
					} else {
						acceptFromConsumer = "application/json";
					}
					// Marks on the context that Accept was added here rather than sent by the
					// consumer.
					msgCtx.setProperty("pg.isAccept.added", "true");
					transportHeaders.put(org.apache.axis2.transport.http.HTTPConstants.HEADER_ACCEPT,
							acceptFromConsumer);
				}
			}
		}
		contentTypeFromConsumer = (String) msgCtx.getProperty("ContentType");
		initialRequestSideFormatter = (String) msgCtx.getProperty(Constants.Configuration.MESSAGE_TYPE);
		httpMethodFromConsumer = (String) msgCtx.getProperty(Constants.Configuration.HTTP_METHOD);
	}

	/**
	 * Settles the provider request formatter and the builder type for the provider response, and
	 * writes both onto the context.
	 */
	public void setContextBeforeSendingProviderRequest(String proxyName, MessageContext msgCtx)
			throws AxisFault {

		String formatterType = (String) msgCtx.getProperty(Constants.Configuration.MESSAGE_TYPE);
		String builderType = (String) MediatorRuntimeFacade.getContextVariableValue(
				MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);

		Map transportHeaders = (Map) msgCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);

		// Captured before content negotiation can overwrite the BUILDER_TYPE variable, so an
		// explicitly set builder type still wins at the end.
		builderTypeSpecified = builderType;
		httpMethodToProvider = (String) msgCtx.getProperty(Constants.Configuration.HTTP_METHOD);

		String messageType = (String) MediatorRuntimeFacade.getContextVariableValue(
				MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);

		// True when mediation left the message type as the consumer sent it; two nulls also count
		// as unchanged.
		boolean messageTypeIsUnchanged = valuesDidNotChange(messageType, initialRequestSideFormatter);
		ConfigurationContext axisCfgCtx = msgCtx.getConfigurationContext();
		AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();
		Object contentNegotiation = axisCfg.getParameterValue("httpContentNegotiation");

		if (transportHeaders != null) {
			this.removeHostHeader(transportHeaders);
			// Only an explicit true enables negotiation; the consumer's Accept value then replaces
			// the BUILDER_TYPE variable.
			if (JavaUtils.isTrueExplicitly(contentNegotiation)) {
				acceptFromConsumer = HttpUtils.getHeaderValue(transportHeaders,
						HTTPConstants.HEADER_ACCEPT, null);
				if (acceptFromConsumer != null) {
					MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE
							.toQName(), acceptFromConsumer, msgCtx);
				}
			}
		}

		if (msgCtx.isDoingREST()) {

			String method = null; 

			// The provider-side method wins over the consumer's original method.
			if (StringUtils.isNotEmpty(httpMethodToProvider)){
				method = httpMethodToProvider;
			} else if (StringUtils.isNotEmpty(httpMethodFromConsumer)) {
				method = httpMethodFromConsumer;
			}

			// && binds tighter than ||, so DELETE always takes this branch, while GET does so only
			// when the message type is unchanged. Example: DELETE with MESSAGE_TYPE set to
			// application/json still sends as the request's Content-Type or as form-urlencoded.
			if (messageTypeIsUnchanged && Constants.Configuration.HTTP_METHOD_GET.equals(method)
					|| Constants.Configuration.HTTP_METHOD_DELETE.equals(method)) {

				// This local shadows the field and reads the current Content-Type header; the
				// else-if below uses the field, the consumer's original value.
				String contentTypeFromConsumer = HttpUtils.getHeaderValue(transportHeaders,
						HTTPConstants.HEADER_CONTENT_TYPE, null);
				if (contentTypeFromConsumer == null) {
					formatterType = "application/x-www-form-urlencoded";
				} else {
					formatterType = contentTypeFromConsumer;
				}
				msgCtx.getOptions().setProperty("CUSTOM_CONTENT_TYPE", formatterType);
			} else if (messageTypeIsUnchanged
					&& "application/x-www-form-urlencoded".equals(contentTypeFromConsumer)) {
				formatterType = "application/x-www-form-urlencoded";
			}
		}
		// Fallback order: request message type, then the consumer's original formatter, then the
		// consumer's Content-Type.
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = initialRequestSideFormatter;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = contentTypeFromConsumer;
		}
		// Substring match, so "multipart/form-data; boundary=x" also forces multipart, overriding
		// every earlier choice.
		if (contentTypeFromConsumer != null
				&& contentTypeFromConsumer.indexOf("multipart/form-data") != -1) {
			formatterType = "multipart/form-data";
		}

		msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, formatterType);
		msgCtx.setProperty("ContentType", formatterType);
		finalRequestSideFormatter = formatterType;
		// Builder type priority: the value set before this call, then the consumer's Accept, else
		// the value read at entry. Example: no BUILDER_TYPE variable and Accept application/xml
		// gives application/xml.
		if (StringUtils.isNotEmpty(builderTypeSpecified)) {
			builderType = builderTypeSpecified;
		} else if (StringUtils.isNotEmpty(acceptFromConsumer)) {
			builderType = acceptFromConsumer;
		}
		MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(),
				builderType, msgCtx);
		if (logger.isTraceEnabled()) {
			logger.trace("0110.0019",
					new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), proxyName,
							contentTypeFromConsumer, acceptFromConsumer, formatterType, builderType });
		}
	}

	/**
	 * Removes at most one Host entry, matched case-insensitively. The loop breaks right after the
	 * removal, so the iterator is not advanced over a modified map.
	 */
	private void removeHostHeader(Map transportHeaders) {
		Set<String> headersKey = transportHeaders.keySet();
		Iterator<String> iter = headersKey.iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (key.equalsIgnoreCase(org.apache.axis2.transport.http.HTTPConstants.HEADER_HOST)) {
				transportHeaders.remove(key);
				break;
			}
		}
	}

	/**
	 * The response formatter is, in order: the MESSAGE_TYPE variable, the consumer's Accept, or
	 * the request formatter. Form-urlencoded cannot serve as a response format, so it becomes
	 * application/xml. Example: a GET with no Content-Type and no Accept was sent urlencoded, so
	 * it is answered as XML.
	 */
	public void setContextBeforeConsumerResponse(MessageContext msgCtx) {
		String formatterType = (String) MediatorRuntimeFacade.getContextVariableValue(
				MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
			formatterType = acceptFromConsumer;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = finalRequestSideFormatter;
		}

		if ("application/x-www-form-urlencoded".equals(formatterType)) {
			formatterType = "application/xml";
		}

		msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, formatterType);
		finalResponseSideFormatter = formatterType;

		if (logger.isTraceEnabled()) {
			AxisService as = msgCtx.getAxisService();
			String serviceName = VersioningUtils.getServiceNameWithVersion(as);
			logger.trace("0110.0020",
					new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), serviceName,
							contentTypeFromProvider, formatterType });
		}
	}

	/**
	 * Applies the same selection rules as the normal response path to fault messages; only the
	 * trace message code differs.
	 */
	public void setContextBeforeSendingFault(MessageContext msgCtx) {

		String formatterType = (String) MediatorRuntimeFacade.getContextVariableValue(
				MediatorContextVariableType.MESSAGE_TYPE.toQName(), msgCtx);
		if (StringUtils.isEmpty(formatterType) && StringUtils.isNotEmpty(acceptFromConsumer)) {
			formatterType = acceptFromConsumer;
		}
		if (StringUtils.isEmpty(formatterType)) {
			formatterType = finalRequestSideFormatter;
		}

		if ("application/x-www-form-urlencoded".equals(formatterType)) {
			formatterType = "application/xml";
		}
		msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, formatterType);
		finalResponseSideFormatter = formatterType;

		if (logger.isTraceEnabled()) {
			AxisService as = msgCtx.getAxisService();
			String serviceName = VersioningUtils.getServiceNameWithVersion(as);
			logger.trace("0110.0021",
					new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), serviceName,
							contentTypeFromProvider, formatterType });
		}
	}

	/**
	 * Records the provider response Content-Type and the builder type chosen on the request side,
	 * then decides which message type to use for the response.
	 */
	public void saveInitialReceiverContext(MessageContext msgCtx) {

		contentTypeFromProvider = (String) msgCtx.getProperty("ContentType");

		initialResponseSideFormatter = (String) MediatorRuntimeFacade.getContextVariableValue(
				MediatorContextVariableType.BUILDER_TYPE.toQName(), msgCtx);
	
		// pg.use.native.contentType defaults to true, including when no properties are loaded.
		String useNativeServiceContentType = "true";
		
		if(PGPropertyPlaceholderConfigurer.getAllProperties() != null){
			useNativeServiceContentType  = PGPropertyPlaceholderConfigurer.getAllProperties()
					.getProperty("pg.use.native.contentType", "true");

		}
		if (useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType)) {		
			
			if("*/*".equals(initialResponseSideFormatter)) {
				if (StringUtils.isNotEmpty(contentTypeFromProvider)) {
					msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, contentTypeFromProvider);
				}
			}else if (StringUtils.isNotEmpty(initialResponseSideFormatter)) {
				msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, initialResponseSideFormatter);
			}
		}else {
			// Native mode uses the provider's Content-Type as is, even when it is null.
			msgCtx.setProperty(Constants.Configuration.MESSAGE_TYPE, contentTypeFromProvider);			
		}

	}

	/*
	 * values1 or value2 can be null or a string object
	 */
	private boolean valuesDidNotChange(String value1, String value2) {
		// Null-safe equality: equal strings or two nulls give true, and a single null gives false.
		boolean areEqual = false;
		if (value1 == null) {
			areEqual = (value2 == null);
		} else if (value2 == null) {
			areEqual = false;
		} else {
			areEqual = value1.equals(value2);
		}
		return areEqual;
	}
}

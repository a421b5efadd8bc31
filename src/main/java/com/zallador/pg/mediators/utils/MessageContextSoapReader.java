package com.zallador.pg.mediators.utils;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfig;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeConstants;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Utility class for reading message context variables.
 */
public class MessageContextSoapReader extends MessageContextReader {

	/**
	 * LOG_RES - Logging resources
	 */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(MessageContextSoapReader.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	/**
	 * Localized message key used for every trace line that logs a payload in this class.
	 */
	public static final String SOAP_ENVELOP_PAYLOAD_KEY = "0103.0020";
	/**
	 * message context
	 * 
	 * @param policyStageKey policyStageKey (request/transformation/response)
	 * @param context context
	 */
	public MessageContextSoapReader(String policyStageKey, MessageContext context) {
		super(policyStageKey, context);
	}

	/**
	 * This method returns HTTP method POST (always).
	 *
	 * @return HTTP method
	 */
	public String getHttpMethod() {
		// SOAP messages are always reported as POST, whatever the incoming request used.
		return "POST";
	}

	/**
	 * This method returns HTTP payload as string for text content-types. In any other case,
	 * returns null.
	 * 
	 * @return HTTP payload
	 * @throws AxisFault
	 */
	public String getPayload() throws AxisFault {
		return getPayload(false);
	}

	/**
	 * This method returns HTTP payload as string for text content-types. In any other case,
	 * returns null.
	 * 
	 * @param isRequest boolean if request
	 * @return HTTP payload
	 * @throws AxisFault
	 */
	public String getPayload(boolean isRequest) throws AxisFault {
		// synCtx must be an Axis2MessageContext; any other context type fails this cast.
		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2MessageContext =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2MessageContext.getAxis2MessageContext();

		// Only text content types produce a string here. getPayloadObject uses the same test
		// inverted, so at most one of the two returns a value for a given Content-Type.
		String contentType = HttpUtils.getHeaderValue(getHeaders(), "Content-Type", null);
		if (!RuntimeHttpUtils.isStringContentType(contentType)) {
			return null;
		}

		// When content is cached (SOAP-to-REST), the body is read from the cache rather than from
		// the envelope.
		boolean isContentCached = RESTUtil.isContentCached(axis2MessageCtx);
		if (isContentCached) {
			return getPayloadStringSoapToRest();
		} else {
			return getPayloadStringSoap(isRequest);
		}
	}

	/**
	 * This method returns HTTP payload as SOAP envelope for non-text content-types. For text
	 * content-types, returns null.
	 *
	 * @return HTTP payload
	 * @throws AxisFault
	 */
	@Override
	public SOAPEnvelope getPayloadObject() throws AxisFault {
		return getPayloadObject(false);
	}

	/**
	 * This method returns HTTP payload as SOAP envelope for non-text content-types. For text
	 * content-types, returns null.
	 * 
	 * @param isRequest boolean if request
	 * @return HTTP payload
	 * @throws AxisFault
	 */
	@Override
	public SOAPEnvelope getPayloadObject(boolean isRequest) throws AxisFault {
		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2MessageContext =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2MessageContext.getAxis2MessageContext();

		String contentType = HttpUtils.getHeaderValue(getHeaders(), "Content-Type", null);
		if (RuntimeHttpUtils.isStringContentType(contentType)) {
			return null;
		}

		boolean isContentCached = RESTUtil.isContentCached(axis2MessageCtx);
		if (isContentCached) {
			// Cached content is returned as an envelope only in request-side stages. Other stages
			// get null and must read the string form.
			if ("requestPayloadProcessing".equals(policyStageKey)
					|| "preProcessing".equals(policyStageKey)) {

				return RESTUtil.getAsEnvFromCache(axis2MessageCtx);
			} else {
				return null;
			}
		} else {
			return msgContext.getEnvelope();
		}
	}

	/**
	 * This method returns HTTP payload for all policy stage keys including the error handling stage keys.
	 *
	 * @param isRequest boolean if request
	 * @return String
	 */
	private String getPayloadStringSoap(boolean isRequest) {
		// Any stage key not listed here yields null.
		switch (policyStageKey) {
			case "requestPayloadProcessing":
			case "responseProcessing":
			case "preProcessing":
			case "postProcessing":
				return getSOAPPayload(isRequest);
		}
		return null;
	}

	/**
	 * This method returns HTTP payload.
	 *
	 * @param isRequest boolean if request
	 */
	private String getSOAPPayload(boolean isRequest) {
		// with MTOM streaming enabled, no payload string is returned for MTOM messages
		IConfig iConfig = (IConfig) ConfigProvider.getInstance().getBeanProvider().getBean("iConfig");
		boolean isMtomStreamingEnabled =
				Boolean.parseBoolean(iConfig.getProperty(RuntimeConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, RuntimeConstants.MTOM_STREAMING_ENABLE_KEY));
		// With MTOM streaming on, MTOM messages never produce a payload string.
		if (isMtomStreamingEnabled && synCtx.isDoingMTOM()) {
			return null;
		} else if (isRequest) {
			// In these stages the request body comes from the content stored under
			// "inputEnvelope", not from the current envelope.
			if ("responseProcessing".equals(policyStageKey)
					|| "preProcessing".equals(policyStageKey)
					|| "postProcessing".equals(policyStageKey)) {

				// Requires the context to be a GatewayMessageContext.
				GatewayMessageContext gwSynCtx = (GatewayMessageContext) synCtx;
				IContent content = gwSynCtx.getContent(synCtx.getProperty("inputEnvelope"));
				if (content == null) return null;
				LOG_RES.logger().traceString(() -> LOG_RES.getLocalizedMessage(SOAP_ENVELOP_PAYLOAD_KEY, content.getAsString()));

				Object unmarshalledContent = content.getContent();
				// Missing content yields null rather than the text "null".
				return unmarshalledContent == null ? null : unmarshalledContent.toString();
			}
		}

		SOAPEnvelope env = synCtx.getEnvelope();

		// In postProcessing the whole envelope is returned unless a native provider fault is to be
		// sent. In that case, or when no envelope is set, only the fault reason text is returned,
		// or null when there is no fault reason.
		if ("postProcessing".equals(policyStageKey)) {
            String isNativeFault = (String) MessageContextUtils.getProperty(synCtx, "sendNativeProviderFault");
            if (!"true".equals(isNativeFault)) {
                SOAPEnvelope envelope = synCtx.getEnvelope();
                if (envelope != null) {
                    return envelope.toString();
                }
			}
			if (env == null || env.getBody() == null || env.getBody().getFault() == null) {
				return null;
			}
			SOAPFaultReason faultReason = env.getBody().getFault().getReason();
			if (faultReason == null) {
				return null;
			}
			LOG_RES.logger().traceString(() -> LOG_RES.getLocalizedMessage(SOAP_ENVELOP_PAYLOAD_KEY, faultReason.getText()));
			return faultReason.getText();
		}

		if (LOG_RES.logger().isTraceEnabled()) {
			LOG_RES.logger().traceString(() -> LOG_RES.getLocalizedMessage(SOAP_ENVELOP_PAYLOAD_KEY, env.toString()));
		}
		return env.toString();
	}

	/**
	 * This method returns HTTP payload (actually SOAPEnvelope in string format) for all policy
	 * stage keys including the error handling stage keys.
	 *
	 */
	private String getPayloadStringSoapToRest() throws AxisFault {
		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2MessageContext =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2MessageContext.getAxis2MessageContext();

		// Request-side stages rebuild the envelope from the cache. Response-side stages return the
		// cached string as is. Any other stage gets null.
		switch (policyStageKey) {
			case "requestPayloadProcessing":
			case "preProcessing":
				SOAPEnvelope env = RESTUtil.getAsEnvFromCache(axis2MessageCtx);
				return env.toString();
			case "responseProcessing":
			case "postProcessing":
				return RESTUtil.getAsStringFromCache(axis2MessageCtx);
		}
		return null;
	}

	@Override
	public String getNativePayload(boolean isRequest) {

		// POX messages take the SOAP path; all other messages use the base reader.
		MessageContext msg = getContext();
		// pox is being handled in the same way as soap.
		if (msg.isDoingPOX()) {
			return getPayloadStringSoap(isRequest);
		} else {
			return super.getNativePayload(isRequest);
		}
	}
}

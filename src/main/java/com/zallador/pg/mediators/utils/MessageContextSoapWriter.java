package com.zallador.pg.mediators.utils;

import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Version;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.impl.builder.StAXSOAPModelBuilder;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * Utility class for writing message context variables.
 */
public class MessageContextSoapWriter extends MessageContextWriter {

	/**
	 * LOG_RES - Logging resources
	 */
	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(MessageContextSoapWriter.class,
			ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	/**
	 * message context
	 * 
	 * @param policyStageKey policyStageKey
	 * @param context context
	 */
	public MessageContextSoapWriter(String policyStageKey, MessageContext context) {
		super(policyStageKey, context);
	}

	/**
	 * This method copies HTTP status code info into axis2 message context.
	 * @param code int status code
	 * @param statusMessage statusMessage
	 */
	public void writeStatus(Integer code, String statusMessage) {

		// Nothing is written only when both values are null; either one alone is still copied.
		if (code == null && statusMessage == null) {
			return;
		}

		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2smc =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2smc.getAxis2MessageContext();

		if (code != null) {
			// Set on both the Axis2 and the Synapse context, so both hold the same status.
			axis2MessageCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
			msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, code);
		}

		if (statusMessage != null) {
			axis2MessageCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
			msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
		}
	}

	/**
	 * This method writes the headers in synCtx. If the content type changed in the request stage
	 * and this is no SOAP-to-REST invocation, the new content type is also set in the axis2 options.
	 *
     * @param headers headers
	 * @throws Exception Exception
	 */
	@SuppressWarnings("unchecked")
	public void writeHeaders(Map<String,String> headers) throws Exception {

		// Only requestPayloadProcessing writes request headers; every other stage, including
		// preProcessing, writes response headers.
		String headerProperty = "requestPayloadProcessing".equals(policyStageKey) ? "TRANSPORT_HEADERS" : "RESPONSE_TRANSPORT_HEADERS";

		GatewayMessageContext gatewayMessageContext = (GatewayMessageContext) synCtx;

		// look at the original content type
		Map<String, String> oldHeaders = (Map<String, String>) gatewayMessageContext.getProperty(headerProperty);
		String oldContentType = RuntimeHttpUtils.getHeaderValue(oldHeaders, "Content-Type", null);

		BaseUtils.setProperty(synCtx, headerProperty, headers);

		String contentType = RuntimeHttpUtils.getHeaderValue(headers, "Content-Type", null);
		// If the content type is unchanged, storing the headers is all that is needed.
		if (RuntimeHttpUtils.equals(oldContentType, contentType)) {
			return;
		}

		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2smc =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2smc.getAxis2MessageContext();

		String isSoapToRest = (String) axis2MessageCtx.getProperty("pg:convertToSoap");
		boolean isSoapToRestInvoke = "true".equalsIgnoreCase(isSoapToRest);

		// For SOAP-to-REST ("pg:convertToSoap" equal to true, any case) the Axis2 options are left
		// untouched.
		if(isSoapToRestInvoke) {
			return;
		}

		// Only the request stage copies the new type to the options; response stages just store
		// the headers.
		if ("requestPayloadProcessing".equals(policyStageKey)) {
			axis2MessageCtx.getOptions().setProperty("CUSTOM_CONTENT_TYPE", contentType);
		}
	}


	/**
	 * This method writes HTTP payload. Depending on whether content is cached or not, the payload
	 * is written for SOAP-to-REST or converted to a SOAP envelope and assigned to synCtx.
	 *
	 * @param payloadString payload
	 * @throws Exception
	 */
	public void writePayload(String payloadString) throws Exception {

		// A null payload leaves the message unchanged; an empty string is still processed.
		if (payloadString == null) {
			return;
		}

		MessageContext msgContext = synCtx;
		Axis2MessageContext axis2smc =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2smc.getAxis2MessageContext();
		boolean isContentCached = RESTUtil.isContentCached(axis2MessageCtx);

		String isNativeFault = (String) MessageContextUtils.getProperty(synCtx, "sendNativeProviderFault");

		if ("postProcessing".equals(policyStageKey) && !"true".equals(isNativeFault)) {
			if (isContentCached) {
				setPayloadForSoapToRest(msgContext, payloadString);
			} else {
				convertPayloadToSOAPEnvelope(payloadString);
			}
			return;
		}

		// Cached content means SOAP-to-REST, so the payload goes to the cache instead of replacing
		// the envelope.
		if (isContentCached) {
			setPayloadForSoapToRest(msgContext, payloadString);
		} else {
			convertPayloadToSOAPEnvelope(payloadString);
		}
	}

	private void convertPayloadToSOAPEnvelope(String payloadString) throws Exception {
		SOAPEnvelope soapEnv = null;
		soapEnv = getSOAPEnvelope(synCtx, payloadString);
		// An unparsable string makes getSOAPEnvelope log and return null, and the current envelope
		// is kept.
		if (soapEnv != null) {
			setSoapPayload(synCtx, soapEnv);
		}
	}

	/**
	 * This method writes HTTP payload. A SOAPEnvelope payload is assigned to synCtx if content is
	 * not cached and the stage is not postProcessing.
	 *
	 * @param payloadObject Object
	 * @throws Exception
	 */
	public void writePayloadObject(Object payloadObject) throws Exception {

		if (payloadObject == null) {
			return;
		}

		MessageContext msgContext = synCtx;

		Axis2MessageContext axis2smc =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageCtx =
				axis2smc.getAxis2MessageContext();
		boolean isContentCached = RESTUtil.isContentCached(axis2MessageCtx);

		// Object payloads apply only when content is not cached and the stage is not
		// postProcessing. Objects that are not SOAPEnvelopes are ignored.
		if (!isContentCached && !"postProcessing".equals(policyStageKey)) {
			if (payloadObject instanceof SOAPEnvelope) {
				setSoapPayload(msgContext, (SOAPEnvelope) payloadObject);
			}
			return;
		}
	}

	/**
	 * This method sets payload (body) to cache.
	 * 
	 * @param payloadString payload
	 */
	private void setPayloadForSoapToRest(MessageContext msgContext, String payloadString)
			throws Exception {

		// Request-side stages parse the string into an envelope. Response-side stages store the
		// string in the cache unchanged.
		if ("requestPayloadProcessing".equals(policyStageKey)
				|| "preProcessing".equals(policyStageKey)) {

			setSoapPayloadForSoapToRest(msgContext, payloadString);
		} else {
			MessageContext synCtx = msgContext;
			Axis2MessageContext axisSynContext =
					(Axis2MessageContext) synCtx;
			org.apache.axis2.context.MessageContext axisMessageContext =
					axisSynContext.getAxis2MessageContext();
			RESTUtil.putToCache(axisMessageContext, payloadString);
		}
	}

	private void setSoapPayload(MessageContext msgContext, SOAPEnvelope soapEnv) throws Exception {

		Axis2MessageContext axisSynContext =
				(Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageContext =
				axisSynContext.getAxis2MessageContext();

		// In an error stage, a non-fault envelope is wrapped into a fault when there is no Axis
		// operation, a consumer rejection is flagged, or the flow is already OUT_FAULT_FLOW.
		Object anyConsumerRejection =
				axis2MessageContext.getProperty("pg.rejection.anyConsumer");

		// check if we need to convert message to fault message
		if (isErrorProcessingStage(policyStageKey) && soapEnv.getBody().getFault() == null
				&& (axis2MessageContext.getAxisOperation() == null || anyConsumerRejection != null
						|| axis2MessageContext.getFLOW() == org.apache.axis2.context.MessageContext.OUT_FAULT_FLOW)) {

			prepareForOutFaultFlow(soapEnv);
		}

		msgContext.setEnvelope(soapEnv);
	}

	private void setSoapPayloadForSoapToRest(MessageContext msgContext, String envelopeString) throws Exception {
		Axis2MessageContext axisSynContext = (Axis2MessageContext) msgContext;
		org.apache.axis2.context.MessageContext axis2MessageContext = axisSynContext.getAxis2MessageContext();
		StAXSOAPModelBuilder builder = null;

		SOAPEnvelope soapEnv = null;

		ByteArrayInputStream inputStream = new ByteArrayInputStream(envelopeString.getBytes(Utils.getAPIGatewayCharsetEncoding()));
		try {
			// No factory is given, so the builder takes the SOAP version from the document itself.
			// If parsing fails, RESTUtil is tried instead.
			builder = new StAXSOAPModelBuilder(StAXUtils.createXMLStreamReader(inputStream));
			soapEnv = builder.getSOAPEnvelope();
		} catch (Exception e) {
			inputStream.reset();
			soapEnv = RESTUtil.getEnvelopeFromStream(inputStream);
		}

		if(soapEnv == null) {
			inputStream.reset();
			soapEnv = RESTUtil.getEnvelopeFromStream(inputStream);
		}
		try {
			// A failure to refresh the cache is ignored, and the envelope is still set below.
			RESTUtil.putToCache(axis2MessageContext);
		} catch (AxisFault af) {
			// ignore
		}

		// Unlike setSoapPayload, a missing Axis operation does not trigger fault conversion here.
		Object anyConsumerRejection = axis2MessageContext.getProperty("pg.rejection.anyConsumer");

		// check if we need to convert message to fault message
		if (isErrorProcessingStage(policyStageKey) && soapEnv.getBody().getFault() == null && ((axis2MessageContext.getFLOW() == org.apache.axis2.context.MessageContext.OUT_FAULT_FLOW) || (anyConsumerRejection != null ))) {
			prepareForOutFaultFlow(soapEnv);
		}
		msgContext.setEnvelope(soapEnv);
	}

	/**
	 * This method is used to check if stage key is error processing stage (such as
	 * preProcessing or postProcessing).
	 *
	 * @param stageKey stage key
	 * @return true if stage key is error processing stage
	 */
	public static boolean isErrorProcessingStage(String stageKey) {
		return "preProcessing".equals(stageKey) || "postProcessing".equals(stageKey);
	}

	/**
	 * This method makes message to be processed OUT_FAULT_FLOW.
	 *
	 * @param soapEnv
	 */
	public static void prepareForOutFaultFlow(SOAPEnvelope soapEnv) {
		// The fault is built with the envelope's own SOAP version, so its elements share the
		// envelope namespace.
		boolean isSOAP12 = isSOAP12(soapEnv);
		SOAPFactory omFactory = !isSOAP12 ? new SOAP11Factory() : new SOAP12Factory();
		SOAPFault createdSOAPFault = omFactory.createSOAPFault();
		SOAPFaultDetail createdSOAPFaultDetail = omFactory.createSOAPFaultDetail();
		// The first body child is moved, not copied, into the fault detail; for example a body
		// holding <order/> ends as Fault/Detail/order. The body must have a first element.
		OMElement firstElement = soapEnv.getBody().getFirstElement();
		firstElement.detach();
		createdSOAPFaultDetail.addChild(firstElement);
		createdSOAPFault.setDetail(createdSOAPFaultDetail);
		soapEnv.getBody().addFault(createdSOAPFault);
	}

	private static boolean isSOAP12(SOAPEnvelope envelope) {
		// Any envelope not in the SOAP 1.2 namespace is treated as SOAP 1.1.
		return SOAP12Version.getSingleton().getEnvelopeURI()
				.equals(envelope.getNamespace().getNamespaceURI());
	}

	public static SOAPEnvelope getSOAPEnvelope(MessageContext synCtx, String envStr) {

		SOAPEnvelope env = null;
		StAXSOAPModelBuilder builder = null;
		// The string is parsed as the current message's SOAP version, not as a version detected
		// from the string.
		boolean isSoap11 = synCtx.isSOAP11();

		try {
			XMLStreamReader reader = StAXUtils.createXMLStreamReader(
					new ByteArrayInputStream(envStr.getBytes(Utils.getAPIGatewayCharsetEncoding())));
			if (isSoap11) {
				builder = new StAXSOAPModelBuilder(reader, OMAbstractFactory.getSOAP11Factory(),
						SOAP11Version.getSingleton().getEnvelopeURI());
			} else {
				builder = new StAXSOAPModelBuilder(reader, OMAbstractFactory.getSOAP12Factory(),
						SOAP12Version.getSingleton().getEnvelopeURI());
			}
			env = builder.getSOAPEnvelope();
		} catch (Exception e) {
			// Parse errors are logged and null is returned, so callers keep the existing envelope.
			LOG_RES.logger().error("0103.0006", e.getMessage(), e);
		}

		return env;
	}
}

package com.zallador.pg.axis2;

import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.config.endpoints.address.ServerManager;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.ctxvar.MediatorRuntimeFacade;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.metrics.APIMetricsCollector;
import com.zallador.pg.metrics.APIMetricsUtils;
import com.zallador.pg.metrics.MetricsTimer;
import com.zallador.pg.pgmen.AnalyticsManager;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.rest2soap.DefaultValuesMapper;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.ds.ByteArrayDataSource;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.impl.llom.OMSourcedElementImpl;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axiom.soap.SOAP11Version;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultCode;
import org.apache.axiom.soap.SOAPFaultDetail;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPFaultText;
import org.apache.axiom.soap.impl.llom.soap11.SOAP11Factory;
import org.apache.axiom.soap.impl.llom.soap12.SOAP12Factory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.async.Callback;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.ClientUtils;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.i18n.Messages;
import org.apache.axis2.json.JSONDataSource;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.TargetResolver;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;

/**
 * API Gateway Responsible for executing the native service and processing the
 * response returned by the SOAP/REST Target service.
 */

public class PGAxisOperationClient extends OperationClient {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxisOperationClient.class,
			ILoggerProvider.LoggingFacility.ROUTING);
	protected static final PGLogger logger = LOG_RES.logger();

	/**
	 * Resolved once when the class loads, so the apiMetricsCollector bean must exist by then.
	 */
	private static final APIMetricsCollector apimc =
            (APIMetricsCollector) BeanConfigUtil.getInstance().getBean("apiMetricsCollector");


	public PGAxisOperationClient(AxisOperation dynAxisOp, ServiceContext sc, Options options) {
		super(dynAxisOp, sc, options);
		

	}

	/**
	 * Registers the message context with the currently active service and
	 * operation.
	 * 
	 * @param mc
	 *            <code>MessageContext</code> to register.
	 */
	@Override
	public void addMessageContext(MessageContext mc) throws AxisFault {
		// Joins this client's service context. An existing message ID is kept because callbacks
		// and operation contexts are keyed by it.
		mc.setServiceContext(sc);
		if (mc.getMessageID() == null) {
			setMessageID(mc);
		}
		axisOp.registerOperationContext(mc, oc);
	}

	/**
	 * True only when AUTH_MODE holds AuthMode.TRANSPARENT. A missing property means false.
	 */
	private boolean isMediatorInTransparentMode(MessageContext msgCtx) {
		boolean isTransparent = false;
		Object modeProp = msgCtx.getProperty("AUTH_MODE");
		if (modeProp != null) {
			AuthMode mode = (AuthMode) modeProp;
			if (mode == AuthMode.TRANSPARENT) {
				isTransparent = true;
			}
		}

		return isTransparent;
	}

	/**
	 * Return the <code>MessageContext</code> associated with the message label
	 * provided (i.e. one of IN, IN_FAULT, OUT, OUT_FAULT).
	 * 
	 * @param messageLabel
	 *            <code>String</code> indicating which message context is
	 *            wanted.
	 * @return Return the message context.
	 */
	public MessageContext getMessageContext(String messageLabel) throws AxisFault {
		return oc.getMessageContext(messageLabel);
	}

	/**
	 * Set the callback to be used by the receiver.
	 * 
	 * @param callback
	 *            <code>Callback</code> to use.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * The executeImpl invokes based on the requirements of the MEP.
	 * 
	 * @param block
	 *            <code>boolean</code> indicating whether to block.
	 * @throws AxisFault on error
	 */
	@SuppressWarnings("unchecked")
	public void executeImpl(boolean block) throws AxisFault {
		// The exchange runs once; executing again after completion fails.
		if (completed) {
			throw new AxisFault(Messages.getMessage("mepiscomplted"));
		}

		// get the out message from the operation context
		MessageContext outMsgCtx = oc.getMessageContext("Out");

		// The Out message context must be added before execute.
		if (outMsgCtx == null) {
			throw new AxisFault(Messages.getMessage("outmsgctxnull"));
		}

		ConfigurationContext cfgCtx = sc.getConfigurationContext();
		outMsgCtx.setOptions(options);
		TargetResolver tr = cfgCtx.getAxisConfiguration().getTargetResolverChain();
		if (tr != null) {
			tr.resolveTarget(outMsgCtx);
		}

		// set the transports
		TransportOutDescription transportOut = options.getTransportOut();
		// Mock APIs always get a fresh "http" transport description instead of one inferred from
		// the target EPR. The mock sender itself is set later by sendRequestToNative.
		if (transportOut == null) {
			// API ID can be a raw service name or an API identity pair coming
			// from a virtual service call
			Service pgService = (Service) outMsgCtx.getProperty("PGService");
			// The PGService API ID wins. The virtual service name is used only when no PGService
			// property exists.
			String apiId = pgService != null ? pgService.getApiId() : (String) outMsgCtx.getProperty("VirtualService_Name");
			if (MessageContextUtils.isMockAPI(MessageContextUtils.getService(apiId))) {
				transportOut = new TransportOutDescription("http");
			} else {
				EndpointReference toEPR = options.getTo() != null ? options.getTo() : outMsgCtx.getTo();
				transportOut = ClientUtils.inferOutTransport(cfgCtx.getAxisConfiguration(), toEPR, outMsgCtx);
			}
		}
		outMsgCtx.setTransportOut(transportOut);

		// A transport-in already on the message wins, then the one in options. Inference runs only
		// when neither is set.
		if ((options.getTransportIn() != null) || (outMsgCtx.getTransportIn() != null)) {
			if (outMsgCtx.getTransportIn() == null) {
				outMsgCtx.setTransportIn(options.getTransportIn());
			}
		} else {
			outMsgCtx.setTransportIn(ClientUtils.inferInTransport(cfgCtx.getAxisConfiguration(), options, outMsgCtx));
		}

		addReferenceParameters(outMsgCtx);
		try (GatewayTracer.RequestResponseTracer requestResponseTracer = new GatewayTracer.RequestResponseTracer("NATIVE_SERVICE_CALL")) {

			// The reply is expected on the http listener, so callback, ReplyTo and operation
			// context are all set up before AxisEngine.send.
			if (options.isUseSeparateListener()) {
				// the reply is expected on a separate listener, so use the
				// http in transport and register the callback for it
				options.setTransportIn(
						outMsgCtx.getConfigurationContext().getAxisConfiguration().getTransportIn("http"));

				// registering the callback with the callback receiver
				SynapseCallbackReceiver callbackReceiver = (SynapseCallbackReceiver) axisOp.getMessageReceiver();
				((Axis2MessageContext) ((AsyncCallback) axisCallback).getSynapseOutMsgCtx()).getAxis2MessageContext()
						.setProperty("IGNORE_SC_ACCEPTED", "true");
				// The callback is keyed by the message ID. The ID must therefore already be set on
				// outMsgCtx; addMessageContext assigns one when it is missing.
				callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);

				String serviceName = VersioningUtils.getServiceName(sc.getAxisService());
				EndpointReference replyToFromTransport = outMsgCtx.getConfigurationContext().getListenerManager()
						.getEPRforService(serviceName, axisOp.getName().getLocalPart(),
								outMsgCtx.getTransportOut().getName());
				// An existing ReplyTo keeps its other fields. Only its address is pointed at this
				// gateway's listener for the service and operation.
				if (outMsgCtx.getReplyTo() == null) {
					outMsgCtx.setReplyTo(replyToFromTransport);
				} else {
					outMsgCtx.getReplyTo().setAddress(replyToFromTransport.getAddress());
				}
				// The operation context is registered under the message ID. This lets a reply
				// arriving on the separate listener be matched to this exchange.
				outMsgCtx.getConfigurationContext().registerOperationContext(outMsgCtx.getMessageID(), oc);

				MetricsTimer timer = new MetricsTimer();
				try {
					if (logger.isDebugEnabled()) {
						logger.debugString("API-Gateway is sending request to the native service!");
					}
					AxisEngine.send(outMsgCtx);
				} catch (AxisFault axisFault) {
					throw axisFault;
				} finally {
					// Runs even when send throws. Backend time and errors are counted, and the
					// routing-done flag is set either way.
					calculateMetrics(outMsgCtx, timer);
					outMsgCtx.setProperty("pg.routing.done", "true");
					if (logger.isDebugEnabled()) {
						logger.debug("API-Gateway has received the response from the native service!");
						logger.debug("Native service executed in " + timer.getElapsedMs()
								+ " millisecond(s) for this transaction");
					}
				}
				// Reached only when send did not throw. The action is cleared on the options
				// shared with this client.
				options.setAction("");	
			} else {
				SynapseCallbackReceiver callbackReceiver = (SynapseCallbackReceiver) axisOp.getMessageReceiver();
				// The callback is registered before sending, under the message ID, so the response
				// can be matched to it.
				callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);
				send(outMsgCtx, requestResponseTracer);
			}
		}
	}

	private void send(MessageContext msgctx, GatewayTracer.RequestResponseTracer requestResponseTracer) throws AxisFault {
		// create the responseMessageContext
		MessageContext responseMessageContext = new MessageContext();
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

		String messageID = msgctx.getMessageID();
		// The response reuses the request's message ID and records it as the RelatesTo for POX.
		// This ties the response to the request and its callback.
		responseMessageContext.setMessageID(messageID);
		responseMessageContext.setProperty("synapse.RelatesToForPox", messageID);
		responseMessageContext.setOptions(options);
		responseMessageContext.setIsSOAP11Explicit(msgctx.isSOAP11());
		// Registered after the ID is set, so addMessageContext keeps this ID instead of generating
		// a new one.
		addMessageContext(responseMessageContext);

		responseMessageContext.setProperty("PG_REQUEST_CONTENT",
				msgctx.getProperty("PG_REQUEST_CONTENT"));
		responseMessageContext.setProperty("pg.native.endpoint",
				msgctx.getProperty("pg.native.endpoint"));
		responseMessageContext.setProperty("pg.routing.done",
				msgctx.getProperty("pg.routing.done"));
		responseMessageContext.setProperty(DefaultValuesMapper.DEFAULT_VALUES,
				msgctx.getProperty(DefaultValuesMapper.DEFAULT_VALUES));
		AxisFault providerFault = null;
		String cacheLookupKey = (String) msgctx.getProperty("pg.service.result.cache.key");
		// API ID can be a raw service name or an API identity pair coming
		// from a virtual service call
		Service pgService = (Service) msgctx.getProperty("PGService");
		String apiId = pgService != null ? pgService.getApiId() : (String) msgctx.getProperty("VirtualService_Name");
		boolean isMockAPI = MessageContextUtils.isMockAPI(MessageContextUtils.getService(apiId));
		if (isMockAPI) {
			sie.setSkipExternalCallData(true);
		}
		// On a cache hit the native service is not called. preSendUpdates, the metrics and the
		// routing-done flag are all skipped; only the event's cached marker is set.
		if (cacheLookupKey != null
				&& populateResponseFromCache(msgctx, responseMessageContext, cacheLookupKey, isMockAPI)) {
			// Cached content, returned
			ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().setCachedResponse("Cached");
		} else {
			preSendUpdates(msgctx, requestResponseTracer);
			/**
			 * We should preserve RESTToSOAPConvertor information. For SOAP to
			 * REST we will need RESTToSOAPConvertor when processing the
			 * response
			 **/
			RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) msgctx.getProperty(
					"pg.restToSOAPConvertor");
			if(convertor != null)
				msgctx.setProperty("inputEnvelope", msgctx.getEnvelope());
			
			// The native fault is returned rather than thrown, so the response below is still
			// received and copied back. It is rethrown only at the end of this method. In
			// transparent auth mode, sendRequestToNative throws at once instead.
			providerFault = sendRequestToNative(msgctx, providerFault, isMockAPI);

			// Response handling runs only when the transport left a raw response stream under
			// TRANSPORT_IN. Otherwise only a pending provider fault is thrown.
			if (msgctx.getProperty("TRANSPORT_IN") != null) {
				boolean isTransformationSuggested = convertor != null;
				if (isTransformationSuggested) {
					convertor.convertToREST(responseMessageContext);
					responseMessageContext.setProperty("pg:convertToSoap", "true");
					/**
					 * Since we have done a convertToREST on response copy and we
					 * would need the same flag while processing the
					 * soapResponse.We are setting the same flag on original
					 * responseMsgCtx as well
					 **/
					responseMessageContext.setProperty("pg.soapToRest.processingResponse", "true");
				}
				// With a conversion in place, setResponseMessageContext leaves doingREST as it is
				// after convertToREST. Without one, it copies the request's flag.
				setResponseMessageContext(msgctx, responseMessageContext, isTransformationSuggested);
				ContextVariableManager inst = ContextVariableManager.inst();
				inst.copyContextVariables(new MessageContextUtils.ContextWrapper(msgctx),
						new MessageContextUtils.ContextWrapper(responseMessageContext));
				responseMessageContext.setProperty("client.details",
						msgctx.getProperty("client.details"));

				responseMessageContext.setProperty("messageType.finder", 
						msgctx.getProperty("messageType.finder"));

				Object property = msgctx.getProperty("passwordCallbackRef");
				if (property != null) {
					responseMessageContext.setProperty("passwordCallbackRef", property);
				}

				// A null envelope means the body is still the raw stream, so it is built here.
				if (responseMessageContext.getEnvelope() == null) {
					String contentType = (String) responseMessageContext.getProperty("ContentType");
					if (logger.isDebugEnabled()) {
						logger.debugString("Incoming response content-type:" + contentType);
					}

					// Falls back to the request's content type. A form-encoded request type
					// becomes application/xml for the response.
					if (StringUtils.isEmpty(contentType)) {
						// The response content type by default is the original
						// request content type.
						contentType = (String) msgctx.getProperty("ContentType");
						logger.debugString(
								"Response content type is empty. Using the original request content type,"
										+ contentType);
						if (contentType != null && contentType.contains("application/x-www-form-urlencoded")) {
							contentType = "application/xml";
						}
					}
					Serializable serMsgType = inst.getContextVariableValue(
							MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMessageContext);

					// useNativeServiceContentType is fixed to "true", so parseBoolean is always
					// true for every check below that reads it.
					String useNativeServiceContentType = "true";
					boolean parseBoolean = Boolean.parseBoolean(useNativeServiceContentType);

					// With no builder type, a plain REST call (no conversion) always builds as
					// application/xml, whatever the native service sent.
					if (serMsgType == null) {
						if (responseMessageContext.isDoingREST() && !isTransformationSuggested) {
							contentType = "application/xml";
						}
					} else {
						String builderTypeText = serMsgType.toString();
						String responseContentType = (String) responseMessageContext
								.getProperty("ContentType");

						// if no response content type present then use accept
						// header
						if ((responseContentType == null || !parseBoolean)
								&& ((parseContentType(contentType) == null || !builderTypeText.contains(parseContentType(contentType)))
								&& !builderTypeText.contains("*/*"))) {
							contentType = builderTypeText;
						}
					}
					// Parameters are dropped, so "application/json; charset=UTF-8" becomes
					// "application/json".
					contentType = parseContentType(contentType);

					// Defaults to 500 when the status property is missing or is not an Integer.
					int statusCode = getResponseStatusCode(responseMessageContext);
					requestResponseTracer.response("statusCode", () -> statusCode);
					requestResponseTracer.statusCode(String.valueOf(statusCode));
					requestResponseTracer.response("statusMessage", () -> responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
					if (logger.isDebugEnabled()) {
						String responseMessage = (String) responseMessageContext
								.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
						logger.debugString("Native service response code:" + statusCode + ";Response message:"
								+ responseMessage);
					}

					handleNonSuccessStatusCodes(msgctx, responseMessageContext, serMsgType,
							useNativeServiceContentType, parseBoolean, statusCode);

					if (logger.isDebugEnabled()) {
						logger.debugString("Message type changed to " + contentType);
					}

					responseMessageContext.setProperty("ContentType", contentType);
					responseMessageContext.setProperty("messageType", contentType);
					SOAPEnvelope resenvelope = createSoapEnvelope(msgctx, responseMessageContext,
							isTransformationSuggested, isMockAPI);
					
					Object jsonString=responseMessageContext.getProperty("jsonString");
					// This is the same success window as handleNonSuccessStatusCodes: 199 through
					// 300 count as success. jsonString is copied back to the request only outside
					// that window, for example for 404 or 500.
					if((statusCode<199 || statusCode>300) && jsonString!=null){
						msgctx.setProperty("jsonString", jsonString);
					}
					
					// A null envelope means the body could not be turned into one, and the call
					// ends here with a fault.
					if (resenvelope == null) {
						throw new AxisFault(Messages.getMessage("blockingInvocationExpectsResponse"));
					} else {
						responseMessageContext.setEnvelope(resenvelope);
						
						/**
						 * Transformer sets up the default values if the same 
						 * is configured in the API. This is required only for SOAP to REST conversions.
						 * 
						 */
						
						if(isTransformationSuggested) {
							// Defaults are filled into the first body element, and only on the
							// SOAP-to-REST path.
							new DefaultValuesMapper().setDefaultValues(resenvelope.getBody().getFirstElement(), responseMessageContext, null);
						}
						
						AnalyticsManager.updateNativeResponseDataSOAP(
								ServiceInvokeEventHolder.getCurrentServiceInvokeEvent(),
								HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getRequestHeaders(msgctx)),
								resenvelope, msgctx);
					}
					// Runs the built response through the Axis2 in-flow. Status and message are
					// read back afterwards, so changes made there reach the request context.
					AxisEngine.receive(responseMessageContext);

					if (responseMessageContext.getReplyTo() != null) {
						sc.setTargetEPR(responseMessageContext.getReplyTo());
					}
					msgctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
							responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
					msgctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
							responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));

					// An Integer pg.enforce.statusCode overrides the native status and uses the
					// standard reason text; for example, 404 gives "Not Found".
					Object enforceStatusCode = responseMessageContext.getProperty("pg.enforce.statusCode");
					if (enforceStatusCode instanceof Integer) {
						msgctx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, enforceStatusCode);
						msgctx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
								HttpStatus.getStatusText((Integer) enforceStatusCode));
					}

				}
			}

			// Thrown only after the response handling above. Whatever response arrived has already
			// gone through the in-flow, and its status has been copied back to msgctx.
			if (providerFault != null) {
				throw providerFault;
			}
		}
	}

	/**
	 * Records the outgoing call on the current ServiceInvokeEvent. When tracing is active, it also
	 * registers request suppliers that are evaluated only when read.
	 */
	private void preSendUpdates(MessageContext msgctx, GatewayTracer.RequestResponseTracer requestResponseTracer) {
		ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		EndpointReference epr = msgctx.getTo();
		if (sie != null) {
			sie.addExternalCallData(MessageContextUtils.getExternalCallType(msgctx));
			// Target and native URL are empty strings when the message has no To EPR.
			sie.setTargetEPR(epr != null ? epr.getAddress() : "");
			sie.setNativeURL(epr != null ? epr.getAddress() : "");
			sie.setNativeHttpMethod((String) msgctx.getProperty("HTTP_METHOD"));
			setNativeRequestHeaders(msgctx, sie);
			if (sie.isStoreRequestPayload()) {
				sie.setNativeRequestPayload(MessageContextUtils.getMessageBody(msgctx));
			}
			sie.setRequestOutMillis(new DateRange().now());
			// Response headers and payload are reset before the call, so only this call's response
			// fills them.
			sie.setNativeResponseHeaders(null);
			sie.setNativeResponsePayload(null);
		}

		if (((GatewayTracer) GatewayTracer.instance.get()).isActive() && requestResponseTracer != null) {
			requestResponseTracer.request("headers", () -> {
				Map<String, String> headers = new HashMap<>((Map<String, String>) msgctx.getProperty("TRANSPORT_HEADERS"));
				if (headers != null) {
					// Map keys are case-sensitive, so "Cookie" and "cookie" are each masked. Other
					// casings such as "COOKIE" are not.
					headers.computeIfPresent("Cookie", (k,v) -> "********************************");
					headers.computeIfPresent("Cookie".toLowerCase(), (k,v) -> "********************************");
				}
				return HttpUtils.maskUnNecessaryTransportHeadersForSIE(headers);
			});
			requestResponseTracer.request("payload", () -> MessageContextUtils.getMessageBody(msgctx));
			requestResponseTracer.request("url", () -> epr.getAddress());
			requestResponseTracer.request("operation", () -> sie.getOperationName());
			requestResponseTracer.request("method", () -> msgctx.getProperty("HTTP_METHOD"));
		}
	}

    private void setNativeRequestHeaders(MessageContext msgctx, ServiceInvokeEvent sie) {
    	if (msgctx == null || sie == null) {
    		return;
    	}
		// Works on a copy of TRANSPORT_HEADERS. Masking and the Content-Type rewrite below never
		// touch the headers on msgctx.
		Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(new HashMap<String, String>(
				(Map<String, String>) msgctx.getProperty("TRANSPORT_HEADERS")));
		if (headers == null || headers.isEmpty()) {
			return;
		}

		// For cached content, the recorded Content-Type follows the SOAP version: text/xml for
		// SOAP 1.1 and application/soap+xml for SOAP 1.2.
		if (RESTUtil.isContentCached(msgctx)) {
			String contentType = msgctx.isSOAP11() ? HTTPConstants.MEDIA_TYPE_TEXT_XML :
					SOAP12Constants.SOAP_12_CONTENT_TYPE;
			HttpUtils.removeHeader(headers, HTTPConstants.HEADER_CONTENT_TYPE);
			headers.put(HTTPConstants.HEADER_CONTENT_TYPE, contentType);
		}
		sie.setNativeRequestHeaders(headers);
	}

	/**
	 * Sets up the response message context from the outgoing message context.
	 *
	 * @param msgctx
	 *            the outgoing message context
	 * @param responseMessageContext
	 *            the response message context
	 * @param isTransformationSuggested
	 *            whether a REST to SOAP conversion is in place
	 */
	private void setResponseMessageContext(MessageContext msgctx,
			MessageContext responseMessageContext, boolean isTransformationSuggested) {
		// Copies onto the response what the in-flow reads from the request: transports, service,
		// operation context, headers and status.
		String incomingTransportName = msgctx.getIncomingTransportName();
		Object endpoint = msgctx.getProperty("endpoint");
		responseMessageContext.setIncomingTransportName(incomingTransportName);
		responseMessageContext.setProperty("endpoint", endpoint);
		responseMessageContext.setProperty("HTTP_METHOD_OBJECT", msgctx.getProperty("HTTP_METHOD_OBJECT"));
		
		responseMessageContext.setProperty("InboundMessageContext",
				msgctx.getProperty("InboundMessageContext"));

		OperationContext operationContext = msgctx.getOperationContext();
		// Bound to the request's operation context and its "In" message, so the response is
		// handled as this operation's reply.
		responseMessageContext.setOperationContext(operationContext);
		responseMessageContext.setAxisMessage(
				operationContext.getAxisOperation().getMessage("In"));

		responseMessageContext.setAxisService(msgctx.getAxisService());
		responseMessageContext.setServerSide(true);
		responseMessageContext.setProperty("TRANSPORT_OUT",
				msgctx.getProperty("TRANSPORT_OUT"));
		responseMessageContext.setProperty("OutTransportInfo",
				msgctx.getProperty("OutTransportInfo"));
		responseMessageContext.setProperty("synapse.isresponse", Boolean.TRUE);

		responseMessageContext.setTransportIn(msgctx.getTransportIn());
		responseMessageContext.setTransportOut(msgctx.getTransportOut());
		if (!isTransformationSuggested) {
			responseMessageContext.setDoingREST(msgctx.isDoingREST());
		}
		responseMessageContext.setProperty("TRANSPORT_IN",
				msgctx.getProperty("TRANSPORT_IN"));
		responseMessageContext.setTransportIn(msgctx.getTransportIn());
		responseMessageContext.setTransportOut(msgctx.getTransportOut());

		// Setting this property is necessary, as when this is not available; it
		// wont properly identify the SOAP ACTION.Thus any logger messages such
		// ass "received SOAPAction of ..." will not indicate the correct SOAP
		// Action
		responseMessageContext.setSoapAction("");
		Object transPortHeaders = msgctx.getProperty("TRANSPORT_HEADERS");
		boolean removeSSNID = BaseUtils.isRemoveSSNID();
		// Set-Cookie is matched case-insensitively on the key and on "ssnid=" in the value. The
		// removal edits msgctx's own header map, which is the same map handed to the response
		// below.
		if (removeSSNID) {
			Map<String, String> headers = (Map<String, String>) transPortHeaders;
			for (Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<String, String> entry = iterator.next();
				if (entry.getKey().equalsIgnoreCase("Set-Cookie") && entry.getValue() != null
						&& entry.getValue().toLowerCase().contains("ssnid=")) {
					LOG_RES.logger().debugString(() -> "Removing SSNID cookie from response");
					iterator.remove();
				}
			}
		}
		responseMessageContext.setProperty("TRANSPORT_HEADERS", transPortHeaders);
		responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
				msgctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
		responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
				msgctx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
		responseMessageContext.setProperty("MedCorrelationID", msgctx.getProperty("MedCorrelationID"));

        try {
            Object property = msgctx.getProperty("applyNativeServicePolicy");
            // Engaged only for the exact string "true". The outbound Rampart policy becomes the
            // inbound policy for the reply. Any failure is logged, and the response continues
            // without it.
            if(property!=null && property.equals("true")){
                responseMessageContext.getAxisMessage().engageModule(responseMessageContext.getConfigurationContext().getAxisConfiguration().getModule("rampart"));
                Object nativeServicePolicyProp = msgctx.getProperty("rampartOutPolicy");
                if(nativeServicePolicyProp != null){
                    Policy nativeServicePolicy = (Policy) nativeServicePolicyProp;
                    responseMessageContext.setProperty("rampartInPolicy",nativeServicePolicy);
                }
            }
        } catch (Exception e) {
            logger.debugStackTrace(e.getMessage(), e);
            logger.errorString("Error while engaging rampart module for out-in flow " + e.getMessage());
        }
    }

	/**
	 * Handle non success status codes.
	 *
	 * @param msgctx
	 *            the msgctx
	 * @param responseMessageContext
	 *            the response message context
	 * @param serMsgType
	 *            the ser msg type
	 * @param useNativeServiceContentType
	 *            the use native service content type
	 * @param parseBoolean
	 *            the parse boolean
	 * @param statusCode
	 *            the status code
	 */
	private void handleNonSuccessStatusCodes(MessageContext msgctx, MessageContext responseMessageContext, Serializable serMsgType,
			String useNativeServiceContentType, boolean parseBoolean, int statusCode) {
		// The success window is 199 through 300 inclusive. Anything else marks the event's error
		// origin as NATIVE and sets the request's ContentType.
		if (statusCode < 199 || statusCode > 300) {
			String acceptContentType = null;
			String responseContentType = (String) responseMessageContext
					.getProperty("ContentType");
			// mark as error at the ServiceInvokeEvent level
			ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
			if (sie != null) {
				sie.setErrorOrigin(ErrorOrigin.NATIVE.toString());
			}
			// The only caller passes parseBoolean true, so this block is skipped. The request then
			// gets the response's ContentType unchanged, which may be null.
			if (useNativeServiceContentType != null && !parseBoolean) {
				if (serMsgType != null) {
					acceptContentType = serMsgType.toString();
				}
				// if no response content type present then use accept header
				if (acceptContentType != null && responseContentType != null
						&& (!acceptContentType.contains(responseContentType) && !"*/*"
								.equals(acceptContentType))) {
					responseContentType = parseContentType(acceptContentType);
				}
			}
			msgctx.setProperty("ContentType", responseContentType);
		}
	}
	
	/**
	 * Gives the message its own TransportOutDescription, so the sender swap changes only the copy.
	 * Flows, phases and parameter objects are still shared with the source. A parameter that
	 * cannot be added is logged and skipped, and null in gives null out.
	 */
	private TransportOutDescription deepCopy(TransportOutDescription errorMsg) {
		if (errorMsg == null) {
			return null;
		}
		TransportOutDescription newTransOurDesc = new TransportOutDescription(errorMsg.getName());
		
		newTransOurDesc.setFaultFlow(errorMsg.getFaultFlow());
		newTransOurDesc.setFaultPhase(errorMsg.getFaultPhase());
		newTransOurDesc.setOutFlow(errorMsg.getOutFlow());
		newTransOurDesc.setOutPhase(errorMsg.getOutPhase());
		newTransOurDesc.setName(errorMsg.getName());
		ArrayList<Parameter> parameters = errorMsg.getParameters();
		if(parameters != null) {
			for (Parameter parameter: parameters) {
				try {
					newTransOurDesc.addParameter(parameter);
				} catch (AxisFault axisFault) {
					logger.debugString(axisFault.getMessage());
				}
			}
		}
		return newTransOurDesc;
	}

	/**
	 * Send request to native.
	 *
	 * @param msgctx
	 *            the msgctx
	 * @param providerFault
	 *            the provider fault
	 * @param isMockAPI
	 *            whether the API is mocked
	 * @return the axis fault
	 * @throws AxisFault
	 *             the axis fault
	 */
	private AxisFault sendRequestToNative(MessageContext msgctx,
			AxisFault providerFault,
			boolean isMockAPI) throws AxisFault {
		// Every call that reaches the native service is recorded as not cached.
		ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().setCachedResponse("Not-Cached");
		ServerManager serverManager = (ServerManager) BeanConfigUtil.getInstance().getBean("serverManager");

		MetricsTimer timer = new MetricsTimer();
		try {
			if (logger.isDebugEnabled()) {
				logger.debugString("API-Gateway is sending request to the native service!");
			}

			msgctx.setProperty("enableMTOM", msgctx.isDoingMTOM());
			if(isMockAPI) {
				// The mock sender is set on the copy, and the finally block resets that copy to
				// the default sender after the call.
				TransportOutDescription errorMsg = deepCopy(msgctx.getTransportOut());
				if(errorMsg != null) {
					errorMsg.setSender(serverManager.getTransportSenderInstance(true));
					msgctx.setTransportOut(errorMsg);
					logger.debugString("Mocked response is expected, setting the mock transport sender");
				}
			}
			AxisEngine.send(msgctx);

		} catch (AxisFault axisFault) {
			// mark as error at the ServiceInvokeEvent level
			ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
			if (sie != null) {
				sie.setErrorOrigin(ErrorOrigin.NATIVE.toString());
			}
			// The fault goes back to send, which throws it after processing the response. Only
			// transparent auth mode throws here.
			providerFault = axisFault;
			if (isMediatorInTransparentMode(msgctx)) {
				throw axisFault;
			}
		} finally {
			// Metrics and the routing-done flag are recorded whether or not the send failed.
			calculateMetrics(msgctx, timer);
			msgctx.setProperty("pg.routing.done", "true");
			if (isMockAPI) {
				TransportOutDescription errorMsg = msgctx.getTransportOut();
				if(errorMsg != null) {
					errorMsg.setSender(serverManager.getTransportSenderInstance(false));
					msgctx.setTransportOut(errorMsg);
					logger.debugString("Setting the default transport sender");
				}
			}
			if (logger.isDebugEnabled()) {
				logger.debugString("API-Gateway has received the response from the native service!");
				logger.debugString(() -> "Native service executed in " + timer.getElapsedMs()
						+ " millisecond(s) for this transaction");
			}
		}
		return providerFault;
	}
	
	/**
     * Calculate metrics.
     *
     * @param msgctx
     *            the msgctx
     * @param timer
     *            the timer
     */
    private void calculateMetrics(MessageContext msgctx, MetricsTimer timer) {
        // Backend time is counted for every call. A host connection failure is recorded as 999
        // whatever the status property holds. Statuses that isRequestFailure accepts also count as
        // backend errors and set native.service.error to "true".
        Service pgService = (Service) msgctx.getProperty("PGService");
        int httpRsp = APIMetricsUtils.getBackendResponse(msgctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
        if (APIMetricsUtils.isHostConnectionFailure(msgctx.getFailureReason())) {
            // All connection failures will be counted as 999 -> Unknown
            // Host.
            httpRsp = 999;
        }
        apimc.countBackendTime(pgService, timer.getElapsedMs(), httpRsp);
        if (APIMetricsUtils.isRequestFailure(httpRsp)) {
            apimc.countBackendError(pgService, httpRsp);
            msgctx.setProperty("native.service.error", Boolean.TRUE.toString());
        }
    }

	/**
	 * Populate response from cache.
	 *
	 * @param origMsgctx
	 *            the msgctx
	 * @param responseMessageContext
	 *            the response message context
	 * @param cacheLookupKey
	 *            the cache lookup key
	 * @param isMockAPI
	 *            whether the API is mocked
	 * @return true, if successful
	 * @throws AxisFault
	 *             the axis fault
	 */
	@SuppressWarnings({ "unchecked", "static-access" })
	private boolean populateResponseFromCache(MessageContext origMsgctx, MessageContext responseMessageContext,
			String cacheLookupKey, boolean isMockAPI) throws AxisFault {

		/*
		 * Check if the API content is present in the cache. if content is
		 * present in cache, then populate responseMessagecontext from the cached
		 * content.
		 */

		boolean cachedDataPresent = false;
		// Returns true only on a hit. On a miss, only the cache properties set by
		// getResponseFromCache are left on the response.
		HashMap resultMap = getResponseFromCache(origMsgctx, responseMessageContext, cacheLookupKey);
		if (resultMap != null) {
			/*
			 * cached content present
			 */
			if (logger.isDebugEnabled()) {
				logger.debug("0002.8887",
						PGUuidStringGenerator.getCorrelationIDFromMsgCntx(responseMessageContext) + " <-- Proxy service: "
								+ responseMessageContext.getProperty("VirtualService_Name")
								+ ". Proxy service response is retrieved from the cache");
			} else if (logger.isTraceEnabled()) {
				logger.trace("0002.8888",
						PGUuidStringGenerator.getCorrelationIDFromMsgCntx(responseMessageContext) + " <-- Proxy service: "
								+ responseMessageContext.getProperty("VirtualService_Name")
								+ ". Proxy service response is retrieved from the cache");
			}
			cachedDataPresent = true;
			// AxisEngine.send is never called on a hit, so the pgmen out-flow phase is invoked by
			// hand.
			callOutPgMenGoingHandler(origMsgctx);

			boolean isTransformationSuggested = false;
			RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) origMsgctx.getProperty(
					"pg.restToSOAPConvertor");
			isTransformationSuggested = convertor != null;
			if (isTransformationSuggested) {
				convertor.convertToREST(responseMessageContext);
			}
			String incomingTransportName = origMsgctx.getIncomingTransportName();
			Object endpoint = origMsgctx.getProperty("endpoint");
			responseMessageContext.setIncomingTransportName(incomingTransportName);
			responseMessageContext.setProperty("endpoint", endpoint);

			OperationContext operationContext = origMsgctx.getOperationContext();
			responseMessageContext.setOperationContext(operationContext);
			responseMessageContext.setAxisMessage(
					operationContext.getAxisOperation().getMessage("In"));

			responseMessageContext.setAxisService(origMsgctx.getAxisService());
			responseMessageContext.setServerSide(true);
			responseMessageContext.setProperty("TRANSPORT_OUT",
					origMsgctx.getProperty("TRANSPORT_OUT"));
			responseMessageContext.setProperty("OutTransportInfo",
					origMsgctx.getProperty("OutTransportInfo"));
			responseMessageContext.setProperty("synapse.isresponse", Boolean.TRUE);

			responseMessageContext.setTransportIn(origMsgctx.getTransportIn());
			responseMessageContext.setTransportOut(origMsgctx.getTransportOut());
			if (!isTransformationSuggested) {
				responseMessageContext.setDoingREST(origMsgctx.isDoingREST());
			}
			responseMessageContext.setProperty("TRANSPORT_IN",
					origMsgctx.getProperty("TRANSPORT_IN"));
			responseMessageContext.setTransportIn(origMsgctx.getTransportIn());
			responseMessageContext.setTransportOut(origMsgctx.getTransportOut());

			// Setting this property is necessary, as when this is not available;
			// it
			// wont properly identify the SOAP ACTION.Thus any logger messages
			// such as
			// "received SOAPAction of ..." will not indicate the correct SOAP
			// Action
			responseMessageContext.setSoapAction("");

			ContextVariableManager inst = ContextVariableManager.inst();
			inst.copyContextVariables(new MessageContextUtils.ContextWrapper(origMsgctx),
					new MessageContextUtils.ContextWrapper(responseMessageContext));

			/*
			 * Transport headers are cached as a HashMap; copy them into
			 * CommonsTransportHeaders for the response.
			 */

			HashMap trasnportHeadersFromCache = (HashMap) resultMap.get("TRANSPORT_HEADERS");
			// Cached headers are a plain HashMap. They are copied into CommonsTransportHeaders,
			// which starts from an empty header array.
			Header[] headers = new Header[0];
			CommonsTransportHeaders transportHeaders = new CommonsTransportHeaders(headers);
			Iterator it = trasnportHeadersFromCache.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				transportHeaders.put(entry.getKey(), entry.getValue());
			}

			// The cached headers carry a nested map, and its Accept value becomes the response's
			// builder type.
			HashMap headersMap = (HashMap) trasnportHeadersFromCache.get("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
			String accept = (String) headersMap.get("Accept");
			MediatorRuntimeFacade.setContextVariableValue(MediatorContextVariableType.BUILDER_TYPE.toQName(), accept,
					responseMessageContext);
			responseMessageContext.setProperty("TRANSPORT_HEADERS", transportHeaders);
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
					resultMap.get(HTTPConstants.MC_HTTP_STATUS_CODE));
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					resultMap.get(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
			Object object = resultMap.get(HTTPConstants.HEADER_CONTENT_TYPE);
			responseMessageContext.setProperty("ContentType", object);
			responseMessageContext.setProperty("messageType", object);
			Object restJsonOutputObj = resultMap.get("jsonString");
			// Cached bodies are stored as strings and turned back into UTF-8 bytes for the
			// builders.
			Charset forName = Charset.forName("UTF-8");
			// JSON without a convertor is rebuilt from the JSON string. With a convertor, or when
			// no JSON was cached, the stored SOAPEnvelope string is parsed instead. Only the
			// convertor branch passes isMockAPI.
			if (restJsonOutputObj != null && !isTransformationSuggested) {
				/*
				 * if jsonString property exists in cached response
				 * messageContext and if convertor does not exist, then set
				 * jsonString to response and also setSOAPEnvelope to response
				 * messageContext.
				 */

				responseMessageContext.setProperty("jsonString", restJsonOutputObj);
				InputStream cacheDataInputStream = new ByteArrayInputStream(
						((String) restJsonOutputObj).getBytes(forName));
				SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String) object,
						cacheDataInputStream, isTransformationSuggested, false);
				if (resenvelope != null) {
					responseMessageContext.setEnvelope(resenvelope);
				}

			} else if (restJsonOutputObj != null && isTransformationSuggested) {
				/*
				 * if jsonString property exists in cached response
				 * messageContext and if convertor exists, then set jsonString
				 * to response and set the SOAP envelope built from the cached
				 * SOAP response on the response messageContext.
				 */
				responseMessageContext.setProperty("jsonString", restJsonOutputObj);
				Object resenvelopeObj = resultMap.get("SOAPEnvelope");
				if (resenvelopeObj != null) {
					String resenvelopeStr = (String) resenvelopeObj;
					InputStream cacheDataInputStream = new ByteArrayInputStream(
							resenvelopeStr.getBytes(forName));
					SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String) object,
							cacheDataInputStream, isTransformationSuggested, isMockAPI);
					if (resenvelope != null) {
						responseMessageContext.setEnvelope(resenvelope);
					}
				}
			} else {
				/*
				 * jsonString property does not exist in cached response
				 * messageContext. Set the SOAP envelope built from the cached
				 * SOAP response on the response messageContext.
				 */
				Object resenvelopeObj = resultMap.get("SOAPEnvelope");
				if (resenvelopeObj != null) {
					String resenvelopeStr = (String) resenvelopeObj;
					InputStream cacheDataInputStream = new ByteArrayInputStream(
							resenvelopeStr.getBytes(forName));
					SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String) object,
							cacheDataInputStream, isTransformationSuggested, false);
					if (resenvelope != null) {
						responseMessageContext.setEnvelope(resenvelope);
					}
				}
			}

			// The cached response goes through the in-flow just like a live one.
			AxisEngine.receive(responseMessageContext);

			if (responseMessageContext.getReplyTo() != null) {
				sc.setTargetEPR(responseMessageContext.getReplyTo());
			}
		}

		return cachedDataPresent;
	}

	/**
	 * Gets the response from cache.
	 *
	 * @param origMsgctx
	 *            the msgctx
	 * @param responseMessageContext
	 *            the response message context
	 * @param cacheLookupKey
	 *            the cache lookup key
	 * @return the response from cache
	 */
	private HashMap<String, Object> getResponseFromCache(MessageContext origMsgctx,
			MessageContext responseMessageContext, String cacheLookupKey) {
		// Cache key, payload limit and TTL are put on the response before the lookup, hit or miss.
		// The cache is consulted only when VirtualService_Name is set; otherwise null is returned.
		HashMap<String, Object> resMap = null;
		responseMessageContext.setProperty("pg.service.result.cache.key", cacheLookupKey);
		responseMessageContext.setProperty("Max_Payload_size", origMsgctx.getProperty("Max_Payload_size"));
		responseMessageContext.setProperty("ServiceResultCacheElementTimeToLive",
				origMsgctx.getProperty("ServiceResultCacheElementTimeToLive"));

		// the cache is only checked when a virtual service name is present
		Object virtualServiceName = origMsgctx.getProperty("VirtualService_Name");
		if (virtualServiceName != null) {

			responseMessageContext.setProperty("VirtualService_Name", virtualServiceName);
			
			IGenericCache<ServiceResultPayloadUnit> vsResultCache = CacheManager.instance().getServiceResultCache();
			ServiceResultPayloadUnit payload = vsResultCache.get(cacheLookupKey);
			if (payload != null) {
				resMap = payload.getResultMap();
			}
		}

		return resMap;
	}

	/**
	 * Call out to pgmen handler so that it can put the cache key in shared data
	 * area.
	 * 
	 * @param msgContext
	 *            Message context
	 * @throws AxisFault
	 */
	private void callOutPgMenGoingHandler(MessageContext msgContext) throws AxisFault {
		// manually call pg out-flow phase
		for (Phase phase : msgContext.getConfigurationContext().getAxisConfiguration().getOutFlowPhases()) {
			// Only the phase named "pgmen" runs. The flow is set to OUT_FLOW and the phase
			// recorded as executed before invoking, and the flow stays OUT_FLOW afterwards.
			if ("pgmen".equals(phase.getName())) {
				msgContext.setFLOW(MessageContext.OUT_FLOW);
				msgContext.addExecutedPhase(phase);
				phase.invoke(msgContext);
			}
		}
	}

	
	SOAPEnvelope createSoapEnvelope(MessageContext outboundMsgCtx, MessageContext responseMsgCtx, String contentType,
			InputStream cacheDataInputStream, boolean isTransformationSuggested, boolean isMockAPI) throws AxisFault {
		// This variant builds from cached content. Build errors are logged and swallowed, and any
		// result that is not a SOAPEnvelope yields null. Callers keep the current envelope on
		// null.
		String builderType = getBuilderType(responseMsgCtx, contentType);

		SOAPEnvelope responseEnvelope = null;
		responseMsgCtx.setProperty("TRANSPORT_IN", null);

		OMElement responseDocumentElement = null;
		String responseError = null;
		try {

			if (!isTransformationSuggested) {
				responseDocumentElement = createDocumentElement(builderType, responseMsgCtx,
						cacheDataInputStream);
			} else {
				RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) outboundMsgCtx
						.getProperty("pg.restToSOAPConvertor");

				// The content type reaches the convertor only for mock APIs whose type is exactly
				// "application/json". "application/json; charset=UTF-8" gives null.
				String contentTypeLocal = isMockAPI && "application/json".equals(contentType) ? contentType : null;
				responseDocumentElement = convertor.getSOAPDocumentElement(cacheDataInputStream, responseMsgCtx, contentTypeLocal);
				if (responseDocumentElement == null) {
					throw new AxisFault("SOAP service didnot return a soap response");
				}
			}

		} catch (Exception ex) {
			if (logger.isDebugEnabled()) {
				AxisService as = responseMsgCtx.getAxisService();
				String serviceName = VersioningUtils.getServiceNameWithVersion(as);
				logger.trace("0050.0354", new Object[] {
						PGUuidStringGenerator.getCorrelationIDFromMsgCntx(responseMsgCtx),
						serviceName, responseError }, ex);
			}
			ex.printStackTrace();
		}

		if (responseDocumentElement instanceof SOAPEnvelope) {
			responseEnvelope = (SOAPEnvelope) responseDocumentElement;
		}

		return responseEnvelope;
	}
	
	/**
	 * Creates the soap envelope.
	 *
	 * @param outboundMsgCtx
	 *            the outbound msg ctx
	 * @param responseMsgCtx
	 *            the response msg ctx
	 * @param isTransformationSuggested
	 *            whether a REST to SOAP conversion is in place
	 * @param isMockAPI
	 *            whether the API is mocked
	 * @return the soap envelope
	 * @throws AxisFault
	 *             the axis fault
	 */
	SOAPEnvelope createSoapEnvelope(MessageContext outboundMsgCtx, MessageContext responseMsgCtx,
			boolean isTransformationSuggested, boolean isMockAPI) throws AxisFault {

		// Builds the response envelope from the native stream. Status 100–299 yields a normal
		// envelope, with non-SOAP content wrapped in a default body. Any other status yields a
		// fault envelope or the native XML, and stores the provider error in
		// NATIVE_PROVIDER_ERROR.
		OMElement omResponseE = null;
		SOAPEnvelope responseEnvelope = null;
		byte[] rawResponse = null;
		byte[] wrappedResponse = null;
		String responseError = null;
		String contentType = (String) responseMsgCtx.getProperty(
				"ContentType");
		String charsetEncoding = initCharEncoding(responseMsgCtx, contentType);
		int statusCode = getResponseStatusCode(responseMsgCtx);
		String builderType = getBuilderType(responseMsgCtx, contentType);
		AxisService axisService = outboundMsgCtx.getAxisService();

		/**
		 * if status code is outside success range capture the raw response
		 * bytes, so they are still available if building the response fails
		 */
		if (statusCode < 200 || statusCode > 299) {
			rawResponse = captureNativeResponseError(outboundMsgCtx);
		}
		InputStream inStream = (InputStream) outboundMsgCtx
				.getProperty("TRANSPORT_IN");
		// clear the raw stream on the response message context
		responseMsgCtx.setProperty("TRANSPORT_IN", null);
		Object cacheKey = outboundMsgCtx.getProperty("pg.service.result.cache.key");
		// Microcheck to see if mime parts exist.
		if (cacheKey != null && NativeContentTypesEnum.MULTIPART_RELATED.contentType()
				.equalsIgnoreCase(builderType)) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			try {
				IOUtils.copy(inStream, byteArrayOutputStream);
				byte[] bytes = byteArrayOutputStream.toByteArray();
				inStream = new ByteArrayInputStream(bytes);
				responseMsgCtx.setProperty("MIMESOAPEnvelope", 
						IOUtils.toString(new ByteArrayInputStream(bytes),
						RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));
			} catch (IOException e) {
				logger.debugString(e.getMessage());
			}
		}

		// Without a stream there is nothing to build, so this fails.
		if (inStream == null) {
			throw new AxisFault(Messages.getMessage("inputstreamNull"));
		}
		OMElement responseDocumentElement = null;

		try {
			if (!isTransformationSuggested) {
				responseDocumentElement = createDocumentElement(builderType, responseMsgCtx, inStream);
			} else {
				RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) outboundMsgCtx
						.getProperty("pg.restToSOAPConvertor");
				// The exact-match rule is the same here: only a mock API with exactly
				// "application/json" passes its content type; otherwise null is passed.
				String contentTypeLocal = isMockAPI && "application/json".equals(contentType) ? contentType : null;
				responseDocumentElement = convertor.getSOAPDocumentElement(inStream, responseMsgCtx, contentTypeLocal);
				if (responseDocumentElement == null) {
					throw new AxisFault("SOAP service didnot return a soap response");
				}
			}
		} catch (Exception e) {
			String serviceName = VersioningUtils.getServiceNameWithVersion(outboundMsgCtx.getAxisService());
			LocalizedMessage errMsg = LOG_RES.newMessage("0104.0015", new Object[] { serviceName, e.getMessage() });

			/**
			 * Building failed on a response with status >= 200 and < 300;
			 * report it as an error.
			 ***/
			if (statusCode > 199 && statusCode < 300) {
				String useNativeServiceContentType = "true";
				if (useNativeServiceContentType != null && Boolean.parseBoolean(useNativeServiceContentType)) {
					outboundMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
					outboundMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, "Internal Server Error");
				}
				throw new AxisFault(errMsg.getMessage(), e);
			} else if (rawResponse != null) {
				// if the status code is LT 200 or GT 299 there is something
				// wrong at
				// provider
				// Trying to capture recommended faults in such cases
				try {
					responseError = new String(rawResponse, charsetEncoding);
				} catch (UnsupportedEncodingException unsupportedException) {
					LOG_RES.logger().error("0201.9999", unsupportedException.getMessage());
				}

				// returning null to ensure this takes the fault flow
				omResponseE = null;
				if (logger.isTraceEnabled()) {
					logger.trace("0104.0016", new Object[] { serviceName, responseError }, e);
				}
			}
		}

		SOAPFactory soapFactory = null;
		SOAPBody responseBody = null;
		boolean useSoap11 = true;
		boolean isResponseInSoap = false;
		// A SOAP response fixes the version. Otherwise a SOAP request's version is used, and a
		// REST call defaults to SOAP 1.1.
		if (responseDocumentElement instanceof SOAPEnvelope) {
			responseEnvelope = (SOAPEnvelope) responseDocumentElement;
			useSoap11 = SOAP11Version.getSingleton().equals(responseEnvelope.getVersion());
			isResponseInSoap = true;
		} else {
			if (!outboundMsgCtx.isDoingREST()) {
				useSoap11 = outboundMsgCtx.isSOAP11();
			}
		}
		soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();

		// Statuses 100 through 299 take the normal envelope path. This is wider than the 200–299
		// window that skipped the raw-byte capture above.
		if (statusCode > 99 && statusCode < 300) {
			if (responseEnvelope == null) {
				// We may be in a response flow coming from SOAP to REST
				responseEnvelope = soapFactory.getDefaultEnvelope();
			}

			if (!isResponseInSoap) {
				responseBody = responseEnvelope.getBody();
				if (responseBody == null) {
					// we would required an empty SOAP-BODY
					responseBody = soapFactory.createSOAPBody(responseEnvelope);
				}
				responseBody.addChild(responseDocumentElement);
			}
		} else {
			// For SOAP 1.1 only, the faultcode fault value will not accept a QName,
			// hence do NOT assume SOAP 1.1 here. Do the QName check instead at the time when we
			// set the actual fault values so we'll put them in the envelope and body properly.
			SOAPBody soapBody = null;
			SOAPFault soapFault = null;
			SOAPFaultCode faultCode = null;
			SOAPFaultDetail faultDetail = null;
			SOAPFaultReason faultReason = null;

			// in some scenarios, responseDocumentElement from the response might
			// have a
			// valid XML, but might not be a valid soap envelope.(i.e. a standard
			// HTTP response).
			// if that happens, we need to have omElement from this response for
			// faultDetail.
			boolean isResponseXML = false;

			// responseError is still null only when the body was built. In that case the built XML
			// itself becomes the error text.
			if (responseError == null) {
				/**
				 * in case of soap to rest enabled execution, we should not set
				 * detail entry if the responseDocumentElement is a well formed
				 * SOAP envelope. In such scenario, The converted JSON needs to
				 * be treated as SOAP Body.
				 */

				try {

					boolean isContentCached = RESTUtil.isContentCached(responseMsgCtx);
					// When a plain REST call got a SOAP response, the detail is the body's first
					// element, or the cached element when content is cached.
					if (!isTransformationSuggested && responseMsgCtx.isDoingREST()
							&& isResponseInSoap) {
						responseBody = responseEnvelope.getBody();
						if (isContentCached) {
							omResponseE = RESTUtil.getFromCache(responseMsgCtx);
						} else if (responseBody != null) {
							// body may be null if the response is not a well
							// formed SOAP even if the content type is SOAP.
							omResponseE = responseBody.getFirstElement();
						}
					} else {
						omResponseE = responseDocumentElement;
					}

					if (omResponseE != null) {
						OMDataSource dataSource = null;
						if (!isContentCached && omResponseE instanceof OMSourcedElementImpl) {
							dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();
						}
						omResponseE.build();
						// Serializing forces a full build. The saved JSON data source is put back
						// afterwards.
						responseError = omResponseE.toString();
						isResponseXML = true;

						/**
						 * For JSON, we do not have to build the elements.
						 * Restoring the JSON data source will stream now from
						 * the data source. The default handler will then stream
						 * the JSON response This is not being done if response
						 * is coming from cache
						 */
						if (!isContentCached && dataSource instanceof JSONDataSource) {
							((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);
						}
					}
				} catch (Exception e) {
					// fall back to the raw provider response wrapped in CDATA
					try {
						// Fallback when the element cannot be serialized: the raw bytes are
						// wrapped in CDATA. For example, "oops" becomes
						// <providerResponse><![CDATA[oops]]></providerResponse>.
						responseError = new String(rawResponse, charsetEncoding);
						if (logger.isTraceEnabled()) {
							String serviceName = VersioningUtils.getServiceNameWithVersion(axisService);
							logger.trace("0104.0016", new Object[] { serviceName, responseError }, e);
						}

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						baos.write("<providerResponse><![CDATA["
								.getBytes(Charset.forName(charsetEncoding)));
						baos.write(rawResponse);
						baos.write(
								"]]></providerResponse>".getBytes(Charset.forName(charsetEncoding)));
						wrappedResponse = baos.toByteArray();
						if (omResponseE != null) {
							((OMSourcedElementImpl) omResponseE).setDataSource(
									new ByteArrayDataSource(wrappedResponse, charsetEncoding));
						}
					} catch (UnsupportedEncodingException unsupportedException) {
						LOG_RES.logger().error("0201.9999",
								unsupportedException.getMessage());
					} catch (Exception e1) {
						AxisFault.makeFault(e1);
					}
				}
			}

			// A fresh fault envelope replaces the native one for plain REST calls and for non-XML
			// bodies. Otherwise the native envelope is returned as built.
			if ((!isTransformationSuggested && responseMsgCtx.isDoingREST()) || !isResponseXML) {
				// create a fresh instance of default envelope and clear the
				// child if something passed as input
				responseEnvelope = soapFactory.getDefaultFaultEnvelope();

				soapBody = responseEnvelope.getBody();

				// get the fault Instance
				soapFault = soapBody.getFault();
				faultCode = soapFault.getCode();
				faultDetail = soapFault.getDetail();
				faultReason = soapFault.getReason();

				LocalizedMessage faultReasonMsg = LOG_RES.newMessage("0104.0017",
						new Object[] { statusCode });
				String reasonMsg = faultReasonMsg.getMessage();
				// SOAP 1.1 takes the fault code as text. SOAP 1.2 needs it in the Value child,
				// with the reason in a Text element whose lang is "en".
				if (useSoap11) {
					faultCode.setText(SOAP11Constants.QNAME_RECEIVER_FAULTCODE);
					faultReason.setText(reasonMsg);
				} else {
					faultCode.getValue().setText(SOAP12Constants.QNAME_RECEIVER_FAULTCODE);
					SOAPFaultText faultTxt = faultReason.getFirstSOAPText();
					faultTxt.setLang("en");
					faultTxt.setText(reasonMsg);
				}

				if (isResponseXML && omResponseE != null) {
					storeXMLResponse(omResponseE, soapBody, faultDetail);
				} else {
					try {
						if (responseError == null) {
							responseError = new String(rawResponse, charsetEncoding);
						}

						OMElement wrappedDetail = AXIOMUtil.stringToOM(
								"<providerResponse><![CDATA[" + responseError.replace("]]>", "]]]]><![CDATA[>") + "]]></providerResponse>");
						// Outside OUT_FAULT_FLOW, a REST response gets a normal envelope whose
						// Exception element holds the wrapped text, rather than a fault.
						if (responseMsgCtx.isDoingREST() && responseMsgCtx.getFLOW() != MessageContext.OUT_FAULT_FLOW) {
							responseEnvelope = soapFactory.getDefaultEnvelope();
							OMElement restExc = soapFactory.createOMElement(
									new QName("Exception"), responseEnvelope.getBody());
							restExc.addChild(wrappedDetail);
						} else {
							faultDetail.addDetailEntry(wrappedDetail);
						}
					} catch (Exception ex) {
						if (logger.isTraceEnabled()) {
							AxisService as = responseMsgCtx.getAxisService();
							String serviceName = VersioningUtils.getServiceNameWithVersion(as);
							logger.trace("0104.0018", new Object[] { serviceName, ex.getMessage() }, ex);
						}
					}
				}
			}
			// Set on every non-success response, even when no text could be captured and the value
			// is null.
			ContextVariableManager.inst().setContextVariableValue(
					MediatorContextVariableType.NATIVE_PROVIDER_ERROR.toQName(), responseError,
					responseMsgCtx);
		}
		return responseEnvelope;
	}

	/**
	 * Store xml response.
	 *
	 * @param omResponseE
	 *            the om response e
	 * @param soapBody
	 *            the soap body
	 * @param faultDetail
	 *            the fault detail
	 */
	private void storeXMLResponse(OMElement omResponseE, SOAPBody soapBody, SOAPFaultDetail faultDetail) {
		// The element is added to the fault detail and then to the body. The JSON data source is
		// taken before the body add and restored after it, so JSON still streams.
		faultDetail.addDetailEntry(omResponseE);

		OMDataSource dataSource = null;
		if (omResponseE instanceof OMSourcedElementImpl) {
			dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();
		}

		soapBody.addChild(omResponseE);

		/**
		 * For JSON, we do not have to build the elements. Restoring the JSON
		 * data source will stream now from the data source. The default handler
		 * will then stream the JSON response
		 */
		if (dataSource instanceof JSONDataSource) {
			((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);
		}
	}

	/**
	 * Gets the response status code.
	 *
	 * @param responseMsgCtx
	 *            the response msg ctx
	 * @return the response status code
	 */
	private int getResponseStatusCode(MessageContext responseMsgCtx) {
		// Anything but an Integer yields 500; for example, a String "200" gives 500.
		int statusCode = 500;
		Object statusCodeObj = responseMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		if (statusCodeObj instanceof Integer) {
			statusCode = ((Integer) statusCodeObj);
		}
		return statusCode;
	}

	/**
	 * This method returns the connector Builder type
	 * 
	 * @param responseMsgCtx
	 * @param contentType
	 * @param statusCode
	 * @param httpMethod 
	 * @return
	 */
	protected String getConnectorBuilderType(MessageContext responseMsgCtx, String contentType, int statusCode,
			String httpMethod) {
		// Precedence is the BUILDER_TYPE context variable, then the message type finder for method
		// and status, then getBuilderType.
		String builderType = null;
		Serializable builderTypeVar = ContextVariableManager.inst().getContextVariableValue(
				MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMsgCtx);
		if (builderTypeVar == null) {
			// If builder type is null, try the message type finder
			// placed in the message context.
			Object btObj = responseMsgCtx.getProperty("messageType.finder");
			if (btObj instanceof MessageTypeFinder) {
				builderType = ((MessageTypeFinder) btObj).getBuilderType(httpMethod, statusCode);
			}
			if (StringUtils.isEmpty(builderType)) {
				builderType = getBuilderType(responseMsgCtx, contentType);
			}
		} else {
			builderType = builderTypeVar.toString();
		}
		return builderType;
	}

	/**
	 * Parses the content type.
	 *
	 * @param contentType
	 *            the content type
	 * @return the string
	 */
	protected String parseContentType(String contentType) {
		// Null or empty input returns null. Text from the first ';' on is cut without trimming, so
		// "text/xml ; charset=UTF-8" gives "text/xml ".
		String val = null;
		if (!StringUtils.isEmpty(contentType)) {
			int endIndex = contentType.indexOf(';');
			val = (endIndex != -1) ? contentType.substring(0, endIndex) : contentType;
		}
		return val;
	}

	/**
	 * Capture native response error.
	 *
	 * @param responseCtx
	 *            the response ctx
	 * @return the byte[]
	 */
	private byte[] captureNativeResponseError(MessageContext responseCtx) {
		// Drains TRANSPORT_IN in 4096-byte reads and puts back a ByteArrayInputStream with the
		// same bytes, so later readers see the full body. With no stream, the result is an empty
		// array plus an empty stream. A read error returns null and leaves TRANSPORT_IN unchanged.
		byte[] rawResponseBytes = null;
		InputStream inStream = (InputStream) responseCtx
				.getProperty("TRANSPORT_IN");
		InputStream newStream = null;
		ByteArrayOutputStream rawResponse = null;

		int bufferSz = 4096;
		byte[] buffer = new byte[bufferSz];

		try {
			rawResponse = new ByteArrayOutputStream(bufferSz);

			if (inStream != null) {
				int len = 0;
				int offset = 0;
				do {
					// offset stays 0, so each read refills the buffer from its start. The loop
					// ends when read reports end of stream.
					len = inStream.read(buffer, offset, bufferSz);

					if (len > 0) {
						rawResponse.write(buffer, offset, len);
					}
				} while (len > 0);
			}

			rawResponseBytes = rawResponse.toByteArray();
			newStream = new ByteArrayInputStream(rawResponseBytes);
			responseCtx.setProperty("TRANSPORT_IN", newStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rawResponse != null) {
				try {
					rawResponse.close();
				} catch (Exception e) {
					// eat it
				}
			}
		}
		return rawResponseBytes;
	}

	/**
	 * Creates the document element.
	 *
	 * @param builderType
	 *            the builder type
	 * @param msgContext
	 *            the msg context
	 * @param inStream
	 *            the in stream
	 * @return the OM element
	 * @throws Exception
	 *             the exception
	 */
	private OMElement createDocumentElement(String builderType, MessageContext msgContext,
			InputStream inStream) throws Exception {
		// Without transport headers nothing is built, and null is returned.
		Map headers = (Map) msgContext.getProperty("TRANSPORT_HEADERS");
		if (headers == null) {
			return null;
		}
		// The Content-Type header wins over the ContentType property and keeps its parameters,
		// such as charset.
		String contentType = HttpUtils.getHeaderValue(headers, HTTPConstants.HEADER_CONTENT_TYPE, null);

		if (contentType == null) {
			// making use of the content-type info present in the msg ctx
			contentType = (String) msgContext.getProperty("ContentType");
		}

		// Added to the message's AxisService on every build.
		msgContext.getAxisService().addParameter("disableSoapValidation", "true");

		OMElement documentElement = null;
		// Selection order is the builder for builderType first. REST without one tries a builder
		// for the header content type, then plain POX. SOAP without one uses the SOAP builder with
		// the message charset.
		Builder builder = BuilderUtil.getBuilderFromSelector(builderType, msgContext);
		StAXBuilder staxBuilder = null;
		if (builder == null) {
			if (msgContext.isDoingREST()) {
				if (inStream == null) {
					StringBuilder fault = new StringBuilder("Builder type ''")
							.append(builderType)
							.append("'' is not recognized - no suitable message builder could be found for it.");
					logger.traceString(fault.toString());
					throw new AxisFault(fault.toString());
				} else {
					builder = BuilderUtil.getBuilderFromSelector(contentType, msgContext);
					if (builder == null) {
						staxBuilder = BuilderUtil.getPOXBuilder(inStream, null);
						documentElement = staxBuilder.getDocumentElement();
					} else {
						documentElement = builder.processDocument(inStream, builderType, msgContext);
					}
				}
			} else {
				String charSetEnc = (String) msgContext.getProperty("CHARACTER_SET_ENCODING");
				staxBuilder = BuilderUtil.getSOAPBuilder(inStream, charSetEnc);
				documentElement = staxBuilder.getDocumentElement();
			}
		} else {
			// REST builders get the builder type, and SOAP builders get the full header content
			// type.
			if (msgContext.isDoingREST()) {
				documentElement = builder.processDocument(inStream, builderType, msgContext);
			} else {
				documentElement = builder.processDocument(inStream, contentType, msgContext);
			}
		}
		return documentElement;
	}

	/**
	 * This method is used to check whether set the RESTToSOAP converted
	 * responses's content type to default value (application/xml).
	 *
	 * @return true, if is use default rest content type
	 */
	protected boolean isUseDefaultRestContentType() {
		// Subclasses may return false so REST responses build by their own content type instead of
		// application/xml.
		return true;
	}

	/**
	 * Gets the builder type.
	 *
	 * @param responseMsgCtx
	 *            the response msg ctx
	 * @param contentType
	 *            the content type
	 * @return the builder type
	 */
	public String getBuilderType(MessageContext responseMsgCtx, String contentType) {
		// With BUILDER_TYPE set, the parsed response content type is used, because the flag is
		// fixed to "true". Without it, REST builds as application/xml, and SOAP builds by its
		// content type. An empty SOAP content type falls back to text/xml for 1.1 and
		// application/soap+xml for 1.2.
		String builderType = null;
		Serializable builderTypeVar = ContextVariableManager.inst().getContextVariableValue(
				MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMsgCtx);
		String useNativeServiceContentType = "true";
		if (builderTypeVar != null) {
			builderType = parseContentType(contentType);
			if (!Boolean.parseBoolean(useNativeServiceContentType)) {
				String builderTypeText = builderTypeVar.toString();
				if (!(builderTypeText.contains(builderType) || builderTypeText.contains("*/*"))) {
					builderType = builderTypeText;
				}
			}

		} else {
			if (responseMsgCtx.isDoingREST()) {
				if (!isUseDefaultRestContentType() && !StringUtils.isEmpty(contentType)) {
					builderType = parseContentType(contentType);
				} else {
					// Use application/xml instead of the response's content
					// type
					builderType = "application/xml";
				}

			} else if (StringUtils.isNotEmpty(contentType)) {
				builderType = parseContentType(contentType);
			} else {
				builderType = responseMsgCtx.isSOAP11() ? HTTPConstants.MEDIA_TYPE_TEXT_XML
						: SOAP12Constants.SOAP_12_CONTENT_TYPE;
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debugString(" Message builder type changed to" + builderType);
		}
		return builderType;
	}

	/**
	 * Inits the char encoding.
	 * 
	 * @param responseMsgCtx
	 * @param contentType
	 *            the content type
	 * @return the string
	 */
	private static String initCharEncoding(MessageContext responseMsgCtx, String contentType) {
		// Precedence is the CHARACTER_SET_ENCODING property, then the content type's charset, then
		// UTF-8 when there is no content type. The result is written back so later reads agree.
		String charSetEnc;
		charSetEnc = (String) responseMsgCtx.getProperty("CHARACTER_SET_ENCODING");
		if (charSetEnc == null && contentType != null) {
			charSetEnc = BuilderUtil.getCharSetEncoding(contentType);
		} else if (charSetEnc == null) {
			charSetEnc = "UTF-8";
		}
		responseMsgCtx.setProperty("CHARACTER_SET_ENCODING", charSetEnc);
		return charSetEnc;
	}

}

/*
 * Sends a mediated message to its backend endpoint through the Axis2 client API. send clones the
 * inbound Axis2 context, optionally converts a REST request to SOAP, and applies the endpoint's
 * format, MTOM or SwA, addressing, reliable-messaging and security settings to the clone. It then
 * rewrites the target URL from the endpoint's address template and the inbound request path, and
 * runs an operation client on an anonymous service. On an AxisFault, status, headers and content
 * type from the outbound context are copied back onto the inbound one before the fault is
 * rethrown; on success only the HTTP status code and message are copied. Every method is static,
 * and they share the static logger and correlation-ID generator.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.axis2.contenttype.model.JaxbContentType;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.axis2.PgMenModule;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.context.ServiceGroupContext;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.PolicyInclude;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.util.URIEncoderDecoder;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.sandesha2.policy.SandeshaPolicyBean;
import org.apache.sandesha2.policy.builders.RMAssertionBuilder;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2FlexibleMEPClient;
import org.apache.synapse.core.axis2.SOAPUtils;
import org.apache.synapse.endpoints.EndpointDefinition;
import org.apache.synapse.util.MessageHelper;

/**
 * Holds static send helpers on top of the Synapse flexible MEP client; no instance state is read
 * or written by the methods here.
 */
public class PGAxis2FlexibleMEPClient extends Axis2FlexibleMEPClient {

	/**
	 * Each log call passes a message key such as "0050.0315" and an argument array that begins
	 * with the message's correlation ID.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGAxis2FlexibleMEPClient.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static final WmJournalLogger logger = LOG_RES.logger();
	protected static PGSynapseCallbackReceiver pgsynapseCallbackReceiver = null;

	/**
	 * Used here only to read the correlation ID from a message context for log arguments.
	 */
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	/**
	 * QName of the WS-Security Security header element.
	 */
	static QName Secuity_Q = new QName(
			"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
			"Security");
	/**
	 * QName of the SAML 2.0 Assertion element.
	 */
	static QName Assertion_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion","Assertion");
	/**
	 * Builds and sends the outbound request for one mediated message; synapseOutMessageContext
	 * must be a PGAxis2MessageContext. An AxisFault from the exchange is rethrown after status,
	 * headers and content type are mirrored onto the inbound context for the fault sequence.
	 */
	public static void send(EndpointDefinition endpoint,
			MessageContext synapseOutMessageContext) throws AxisFault {
		// With a null endpoint these defaults stay in force: no separate listener, security, RM or
		// addressing.
		boolean separateListener = false;
		boolean wsSecurityEnabled = false;
		String  wsSecPolicyKey = null;
		boolean wsRMEnabled = false;
		String  wsRMPolicyKey = null;
		boolean wsAddressingEnabled = false;
		String  wsAddressingVersion = null;

		// find message properties
		if (endpoint != null) {
			separateListener = endpoint.isUseSeparateListener();
			wsSecurityEnabled = endpoint.isSecurityOn();
			wsSecPolicyKey = endpoint.getWsSecPolicyKey();
			wsRMEnabled = endpoint.isReliableMessagingOn();
			wsRMPolicyKey = endpoint.getWsRMPolicyKey();
			// endpoint WS-Addressing tuning
			wsAddressingEnabled = endpoint.isAddressingOn() || wsSecurityEnabled || wsRMEnabled;
			wsAddressingVersion = endpoint.getAddressingVersion();
		}

		// The inbound Axis2 context is the source for everything copied to the outbound clone and
		// the target for status and fault data written back.
		org.apache.axis2.context.MessageContext originalInMsgCtx = ((PGAxis2MessageContext) synapseOutMessageContext).getAxis2MessageContext();
		// Outbound changes are made on the clone; cloneForSend gives it the inbound envelope
		// object itself rather than a new one.
		org.apache.axis2.context.MessageContext axisOutMsgCtx = cloneForSend(originalInMsgCtx);
		// Only the presence of this property matters; its string value is never inspected.
		String shldConvertToSoap = (String) originalInMsgCtx.getProperty("pg:convertToSoap");
		if (shldConvertToSoap != null){
			RESTToSOAPConvertor convertor = new RESTToSOAPConvertor(originalInMsgCtx, axisOutMsgCtx);
			// MTOM is checked first, so an endpoint with both MTOM and SwA gets MTOM.
			if (endpoint != null && endpoint.isUseMTOM()) {
				convertor.setOptimization(org.apache.axis2.Constants.Configuration.ENABLE_MTOM);	
			} else if (endpoint != null && endpoint.isUseSwa()) {
				convertor.setOptimization(org.apache.axis2.Constants.Configuration.ENABLE_SWA);
			}
			convertor.convertToSOAP();
			// Kept on the outbound context so the fault path below can call handleFault on the
			// same convertor.
			axisOutMsgCtx.setProperty("pg.restToSOAPConvertor", convertor);	
			
		    // Wraps the converted context in a new mediation context so the pending lazy mediators
		    // run on the SOAP form of the message.
		    MessageContext soapMsgContext = new PGAxis2MessageContext(axisOutMsgCtx, PolicyGateway.getPGConfiguration(), PolicyGateway.getPGSynapseEnvironment());
		    ((PGAxis2MessageContext)synapseOutMessageContext).getLazyMediatorProcessor().process(soapMsgContext);
		}
		ConfigurationContext axisCfgCtx = axisOutMsgCtx.getConfigurationContext();
		AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();

		AxisService as = originalInMsgCtx.getAxisService();

		// Optional handler under messageSerializationHandlerKey; when present it receives the
		// versioned service name before the provider request leaves.
		PGMessageSerializationHandler serialHandler =
			(PGMessageSerializationHandler)synapseOutMessageContext.
				getProperty("messageSerializationHandlerKey");
		if (serialHandler != null) {
			serialHandler.setContextBeforeSendingProviderRequest(
					VersioningUtils.getServiceNameWithVersion(as),
					axisOutMsgCtx);
		}

		// set message properties on client message context
		if (endpoint != null){
			// Only the formats "pox", "get", "soap11" and "soap12" are handled; any other format
			// leaves the REST flag as it came from the clone.
			if ("pox".equals(endpoint.getFormat())){
				axisOutMsgCtx.setDoingREST(true);
			} else if ("get".equals(endpoint.getFormat())){
				axisOutMsgCtx.setDoingREST(true);
				axisOutMsgCtx.setProperty("HTTP_METHOD", "GET");
			}else if ("soap11".equals(endpoint.getFormat())){
				axisOutMsgCtx.setDoingREST(false);
				// Drops any message type inherited from the inbound request before the SOAP path
				// is taken.
				axisOutMsgCtx.removeProperty("messageType");
				// fall back to the WS-Addressing action as SOAP action
				if (axisOutMsgCtx.getSoapAction() == null	&& axisOutMsgCtx.getWSAAction() != null){
					axisOutMsgCtx.setSoapAction(axisOutMsgCtx.getWSAAction());
				}
				// The clone keeps the inbound SOAP version, so a SOAP 1.2 request forwarded to a
				// soap11 endpoint must be converted here.
				if(!axisOutMsgCtx.isSOAP11()){
					//Here original inmessage is soap12 and outgoing is soap11, so we need to convert 12 to 11
					SOAPUtils.convertSOAP12toSOAP11(axisOutMsgCtx);
				}
			} else if ("soap12".equals(endpoint.getFormat())){
				axisOutMsgCtx.setDoingREST(false);
				axisOutMsgCtx.removeProperty("messageType");

				// fall back to the WS-Addressing action as SOAP action
				if (axisOutMsgCtx.getSoapAction() == null
						&& axisOutMsgCtx.getWSAAction() != null){
					axisOutMsgCtx.setSoapAction(axisOutMsgCtx.getWSAAction());
				}
				if(axisOutMsgCtx.isSOAP11()){
					//Here original inmessage is soap11 and outgoing is soap12, so we need to convert 11 to 12
					SOAPUtils.convertSOAP11toSOAP12(axisOutMsgCtx);
				}
			}
			// MTOM and SwA are exclusive here; SwA is set only when MTOM is off.
			if (endpoint.isUseMTOM()) {
				axisOutMsgCtx.setDoingMTOM(true);
				axisOutMsgCtx.setProperty(
						org.apache.axis2.Constants.Configuration.ENABLE_MTOM,
						org.apache.axis2.Constants.VALUE_TRUE);
				axisOutMsgCtx.setDoingMTOM(true);
			} else if (endpoint.isUseSwa()) {
				axisOutMsgCtx.setDoingSwA(true);
				axisOutMsgCtx.setProperty(
						org.apache.axis2.Constants.Configuration.ENABLE_SWA,
						org.apache.axis2.Constants.VALUE_TRUE);
				axisOutMsgCtx.setDoingSwA(true);
			}
			if (endpoint.getCharSetEncoding() != null){
				axisOutMsgCtx.setProperty("CHARACTER_SET_ENCODING",
						endpoint.getCharSetEncoding());
			}
			// The raw endpoint address is set first; updateEndpoint below may replace it with the
			// resolved template and request suffix.
			if (endpoint.getAddress() != null) {
				axisOutMsgCtx.setTo(new EndpointReference(endpoint.getAddress()));
			}
			if (endpoint.isUseSeparateListener()) {
				axisOutMsgCtx.getOptions().setUseSeparateListener(true);
			}
			// updateSoapAction and updateContentType act only when the context is doing REST, so
			// they rely on the format branch above having run first.
			updateEndpoint(endpoint, originalInMsgCtx, axisOutMsgCtx);
			updateSoapAction(axisOutMsgCtx);
			updateContentType(axisOutMsgCtx);
		}

		if (wsAddressingEnabled) {

			// "submission" and "final" map to the 2004/08 and 2005/08 namespaces; any other value
			// leaves the version property unset.
			if (wsAddressingVersion != null &&
					"submission".equals(wsAddressingVersion)) {
				axisOutMsgCtx.setProperty("WSAddressingVersion",
						"http://schemas.xmlsoap.org/ws/2004/08/addressing");
			} else if (wsAddressingVersion != null && "final".equals(wsAddressingVersion)) {
				axisOutMsgCtx.setProperty("WSAddressingVersion",
						"http://www.w3.org/2005/08/addressing");
			}
			axisOutMsgCtx.setProperty("disableAddressingForOutMessages", Boolean.FALSE);
		} else {
			axisOutMsgCtx.setProperty("disableAddressingForOutMessages", Boolean.TRUE);
		}

		// The anonymous service is chosen from the addressing, RM and security flags computed
		// above.
		AxisService anoymousService = PGAnonymousServiceFactory.getAnonymousService(
				(PGConfiguration)synapseOutMessageContext.getConfiguration(), axisCfg,
				wsAddressingEnabled, wsRMEnabled, wsSecurityEnabled);

		// A new service group context is built for every send, from the anonymous service's parent
		// group.
		ServiceGroupContext sgc = new ServiceGroupContext(axisCfgCtx, (AxisServiceGroup) anoymousService.getParent());
		ServiceContext serviceCtx = sgc.getServiceContext(anoymousService);

		// Out-only when the mediation property OUT_ONLY is the String "true" (a Boolean value does
		// not match) or the inbound operation's pattern is in-only.
		boolean outOnlyMessage =
			"true".equals(synapseOutMessageContext.getProperty("OUT_ONLY")) ||
			"http://www.w3.org/ns/wsdl/in-only".equals(originalInMsgCtx.getOperationContext().getAxisOperation().
					getMessageExchangePattern());

		// The operation name picks the exchange: "anonOutonlyOp" for fire-and-forget,
		// "anonOutInOp" when a response is expected.
		AxisOperation axisAnonymousOperation = anoymousService.
				getOperation(outOnlyMessage ?
						new QName("anonOutonlyOp") :
						new QName("anonOutInOp"));

		Options clientOptions = new Options();
		clientOptions.setUseSeparateListener(separateListener);

		// set original in-message properties onto the client options
		// (like HTTP_METHOD, ContentType)
		Map inOptionProp = originalInMsgCtx.getOptions().getProperties();
		// Inbound client option properties, such as the HTTP method and content type, become the
		// starting options of the outbound client.
		if (inOptionProp != null) {
			clientOptions.setProperties(inOptionProp);
		}

		// WS-RM policy related from the Synapse configuration settings
		if (wsRMEnabled && wsRMPolicyKey != null) {
			// The RM policy is applied only when the registry entry is an OMElement; any other
			// value is skipped without error.
			Object property = synapseOutMessageContext.getEntry(wsRMPolicyKey);
			if (property instanceof OMElement) {
				OMElement policyOMElement = (OMElement) property;
				RMAssertionBuilder builder = new RMAssertionBuilder();

				SandeshaPolicyBean sandeshaPolicyBean =
					(SandeshaPolicyBean) builder.build(policyOMElement, null);
				Parameter policyParam = new Parameter(
						"Sandesha2PropertyBean",
						sandeshaPolicyBean);
				anoymousService.addParameter(policyParam);
			}
		}

		// for ws message security - set policy on the message context and only if the
		// addressing is turned on - or the addressing headers will not be processed.
		if (wsSecurityEnabled) {
			// getPolicy throws a PGException when the key names no OMElement entry, which stops
			// the send here.
			if (wsSecPolicyKey != null) {
				clientOptions.setProperty(
					"rampartPolicy",
					getPolicy(synapseOutMessageContext, wsSecPolicyKey));
			}
			// Adds an empty header in the envelope's own SOAP version so security processing has a
			// header to write into.
			if (axisOutMsgCtx.getEnvelope().getHeader() == null) {
				SOAPFactory fac = axisOutMsgCtx.isSOAP11() ?
					OMAbstractFactory.getSOAP11Factory() : OMAbstractFactory.getSOAP12Factory();
				fac.createSOAPHeader(axisOutMsgCtx.getEnvelope());
			}
		}

		// Send and receive (receipt) are taken care of by the serviceClient
		OperationClient mepClient = null; 
		// Out-only sends use the operation's own client; out-in sends use PGAxisOperationClient.
		if(outOnlyMessage){
			mepClient = axisAnonymousOperation.createClient(serviceCtx, clientOptions);
		}else{
			mepClient = new PGAxisOperationClient(axisAnonymousOperation, serviceCtx, clientOptions);
		}
		mepClient.addMessageContext(axisOutMsgCtx);
		axisOutMsgCtx.setProperty("VirtualService_Name",originalInMsgCtx.getAxisService().getName());
		axisOutMsgCtx.setProperty("Max_Payload_size",originalInMsgCtx.getProperty("Max_Payload_size"));
		axisOutMsgCtx.setProperty("ServiceResultCacheElementTimeToLive",originalInMsgCtx.getProperty("ServiceResultCacheElementTimeToLive"));
		// Records the outbound message ID on the inbound context so the two can be correlated.
		originalInMsgCtx.setProperty("OutboundMessageID", axisOutMsgCtx.getMessageID());

		axisOutMsgCtx.setAxisMessage(axisAnonymousOperation.getMessage("Out"));

		// A callback exists only when a response is expected; it carries the mediation context
		// back on the reply.
		if (!outOnlyMessage) {
			AsyncCallback callback = new AsyncCallback(synapseOutMessageContext);
			if (endpoint != null){
				// The deadline is absolute: sent at time T with a 30000 ms endpoint timeout, it
				// becomes T + 30000.
				callback.setTimeOutOn(System.currentTimeMillis() +
						endpoint.getTimeoutDuration());
				callback.setTimeOutAction(endpoint.getTimeoutAction());
			} else { // temporary message client with no time-out requested
				// With no endpoint the deadline is the current time, so no time-out window is
				// granted.
				callback.setTimeOutOn(System.currentTimeMillis());
			}
			mepClient.setCallback(callback);
		}

		// The module named by PgMenModule.MODULE_NAME is engaged on the anonymous service on every
		// send.
		AxisModule axisModule = axisCfg.getModule(PgMenModule.MODULE_NAME);
		anoymousService.engageModule(axisModule);

		axisOutMsgCtx.setProperty("pg.service.consumer.name", originalInMsgCtx.getProperty("pg.service.consumer.name"));

		//When the service is native service, this causes to invoke PGNativeServiceHandler (in case dynamic provider) OR NativeSOAPDispatcher (in case static provider).
		//Whenever the response needs to be handled by pipeline and wait for the request(outbound) to be processed by the pipeline,
		//we can't write the response back in between the pipeline processing the request. So 'skip' is added here.
		//When request processing is completed pipeline would check for the flag "skip" and write the response back.
		originalInMsgCtx.getOperationContext().setProperty("RESPONSE_WRITTEN", "SKIP");

		// Adds the "nativeService" marker parameter with an empty value only if the service does
		// not carry it yet.
		if(anoymousService.getParameter("nativeService") == null){
			anoymousService.addParameter("nativeService","");
		}

		// REST-only parameter, cache and payload handling; returns at once for services without
		// pg:isREST20.
		updateParametersAndEnv(originalInMsgCtx, axisOutMsgCtx);

		// The trace string is built only when debug logging is on, so its cost is not paid
		// otherwise.
		if (logger.isDebugEnabled()){
			String endpointTrace = "";
			if (endpoint != null) {
				endpointTrace = "] [ mtom = "  + endpoint.isUseMTOM() 
					 + "] [ swa = "  + endpoint.isUseSwa() 
				     + "] [ format = " + endpoint.getFormat() 
				     + "] [ force soap11=" + endpoint.isForceSOAP11() 
				     + "] [ force soap12=" + endpoint.isForceSOAP12() 
				     + "] [ pox="   + endpoint.isForcePOX()
				     + "] [get="    + endpoint.isForceGET()
				     + "] [encoding=" + endpoint.getCharSetEncoding();
			}

			StringBuilder traceMessage = new StringBuilder();
			traceMessage.append("Sending [add = ");
			traceMessage.append(wsAddressingEnabled);
			traceMessage.append("] [sec = ");
			traceMessage.append(wsSecurityEnabled);
			traceMessage.append("] [rm = ");
			traceMessage.append(wsRMEnabled);
			traceMessage.append(endpointTrace);
			traceMessage.append("] [ to ");
			traceMessage.append(axisOutMsgCtx.getTo());
			traceMessage.append("]");

			logger.debug("0050.0315",
						new Object[] {pgUgen.getCorrelationIDFromMsgCntx(axisOutMsgCtx),
								traceMessage.toString()});
		}

		try {
			// Copies policies and addressing settings from the inbound context. An exception inside
			// it stops the send.
			applyOutboundPolicy(originalInMsgCtx, axisOutMsgCtx);
			// Carries security-token request parameters from the inbound to the outbound context.
			addIssuerRequestParamsToOutbound(originalInMsgCtx, axisOutMsgCtx);
			// Stored on the outbound context so the outbound handlers can reach the inbound
			// message.
			axisOutMsgCtx.setProperty("InboundMessageContext",originalInMsgCtx);
			// execute(true) asks the client to block until the exchange completes or fails with an
			// AxisFault.
			mepClient.execute(true);
		} catch (AxisFault e) {

			/* Update the original in msg ctx so that the fault is available in the fault sequence */
			if (axisOutMsgCtx.isDoingREST()) {
				// Falls back to 500 when the outbound status is missing or not an Integer.
				int statusCode = 500;
				Object statusCodeObj = axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE); 
				if(statusCodeObj instanceof Integer) {
					statusCode = (Integer)statusCodeObj;
				} 

				// Only a 2xx status on a non-fault response is replaced here, by 500, together with
				// the failure reason if none is recorded yet. Other REST statuses are not copied.
				if (200 <= statusCode && 300 > statusCode && !axisOutMsgCtx.isFault()) {
					if(originalInMsgCtx.getFailureReason() == null){
						originalInMsgCtx.setFailureReason(e);
					}

					originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
					originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, "Internal Server Error");
				}

			} else {
				// For SOAP the outbound status code and message are copied unchanged, null
				// included.
				originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 
						axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
				originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, 
						axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
			}

			// The client's Accept header is recorded so the error response can be formatted for
			// what the client asked for.
			Map inTransportHeaders = (Map) originalInMsgCtx.getProperty("TRANSPORT_HEADERS");
			String acceptHeader = (String) inTransportHeaders.get("Accept");
			originalInMsgCtx.setProperty("pg.error.content.type", acceptHeader);
			originalInMsgCtx.setProperty("pg.isAccept.added", axisOutMsgCtx.getProperty("pg.isAccept.added")); 
			// The inbound transport headers are replaced by the outbound ones for the fault
			// response.
			originalInMsgCtx.setProperty("TRANSPORT_HEADERS", axisOutMsgCtx.getProperty("TRANSPORT_HEADERS"));
			//This is needed for REST JSON response. We set it again for fault messages. 
			String property = (String) axisOutMsgCtx.getProperty("jsonString");
			if (property != null) {
				originalInMsgCtx.setProperty("jsonString", property);
			}
			// Present only when the request went through the REST-to-SOAP conversion earlier in
			// send.
			RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) axisOutMsgCtx.getProperty("pg.restToSOAPConvertor");
			if (convertor != null) {
				convertor.handleFault();
			}
			// The outbound ContentType becomes both the inbound ContentType and messageType, so
			// the fault is written in the backend's format.
			String responseContentType = (String) axisOutMsgCtx.getProperty("ContentType");
			originalInMsgCtx.setProperty("ContentType", responseContentType);

			originalInMsgCtx.setProperty("messageType", responseContentType);

			// Rethrown after the inbound context is updated, so the caller still sees the original
			// fault.
			throw e;
		} finally {
			// Policies applied to the outbound service are cleared after every send, whether it
			// succeeded or failed, so they do not stay on the service object.
			if(axisOutMsgCtx != null && axisOutMsgCtx.getAxisService() != null){
				axisOutMsgCtx.getAxisService().getPolicySubject().clear();
			}
		}
		// Reached only after a successful execute; copies the backend status onto the inbound
		// context for the response.
		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 
				axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, 
				axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));

	}


	/**
	 * Handles only services that carry the pg:isREST20 parameter. It copies operationMode, decides
	 * whether a cached body must be unwrapped to native form, validates JSON payloads, and caches
	 * an outbound JSON body when none is cached yet.
	 */
	private static void updateParametersAndEnv(
			org.apache.axis2.context.MessageContext originalInMsgCtx,
			org.apache.axis2.context.MessageContext axisOutMsgCtx) throws AxisFault {
		Parameter operationModeParam = originalInMsgCtx.getParameter("operationMode"); 
		AxisService axisService = axisOutMsgCtx.getAxisService();
		AxisService inAxisService = originalInMsgCtx.getAxisService();
		// Only the presence of the parameter is checked; any non-null value counts.
		Object rest20ParamValue = inAxisService.getParameterValue("pg:isREST20"); 
		if (rest20ParamValue == null) {
			//not a REST service, do nothing.
			return;
		}

		if (axisService != null && operationModeParam != null) {
			axisService.addParameter(operationModeParam);
		} 

		// Runs only when the inbound body is already cached in its wrapped form.
		if (RESTUtil.isContentCached(originalInMsgCtx)) {
			String incomingHTTPMethod = (String) originalInMsgCtx
					.getProperty("HTTP_METHOD");
			String outgoingHTTPMethod = (String) axisOutMsgCtx
					.getProperty("HTTP_METHOD");
			String outgoingContentType = (String) axisOutMsgCtx
			.getProperty("ContentType");
			boolean shldUnwrapContent = false;
			// The content-type bean maps a custom type to its native type, so a custom type that
			// is JSON underneath keeps the wrapped body.
			CustomContentTypesManager bean = (CustomContentTypesManager) ConfigUtil
			.getInstance().getBean("contentTypeHandler");
			JaxbContentType modelObjectForContentType = bean
			.getModelObjectForContentType(outgoingContentType);
			// Example: outgoing "application/xml" is not JSON, so the cached body is unwrapped;
			// outgoing "application/json" keeps the wrapped body.
			if (modelObjectForContentType != null) {
				String nativeContentType = modelObjectForContentType
				.getNativeContentType();
				if (nativeContentType != null
						&& (!"application/json".equalsIgnoreCase(nativeContentType) && !"application/json/badgerfish"
								.equals(nativeContentType))) {
					// outgoing content type is not json. so, we need to unwrap to
					// native format.
					shldUnwrapContent = true;
				}
			} else {
				if (!"application/json"
						.equalsIgnoreCase(outgoingContentType)
						&& !"application/json/badgerfish"
						.equals(outgoingContentType)) {
					// outgoing content type is not json. so, we need to unwrap to
					// native format.
					shldUnwrapContent = true;
				}
			}

			// handle operations made on resources - for now, do this ONLY for
			// POST/GET, PUT/GET, PUT/DELETE and POST/DELETE transitions
			if (incomingHTTPMethod != null
					&& (incomingHTTPMethod.equals("POST") || incomingHTTPMethod
							.equals("PUT"))
							&& (outgoingHTTPMethod.equals("GET") || outgoingHTTPMethod
									.equals("DELETE"))) {
				shldUnwrapContent = true;
			}

			if (shldUnwrapContent) {
				SOAPEnvelope envelope = RESTUtil
				.getUnWrappedFromCache(originalInMsgCtx);
				axisOutMsgCtx.setEnvelope(envelope);
			}

			// messageType is preferred; ContentType is used when messageType is null or empty.
			String messageType = (String) originalInMsgCtx
			.getProperty("messageType");
			if (messageType == null || messageType.isEmpty()) {
				messageType = (String) originalInMsgCtx
				.getProperty("ContentType");
			}
			if (messageType != null) {
				// trim content type from chars starting with semi-colon (mainly for
				// json/badgerfish content type which is appended with
				// encoding(charset))
				// e.g. json/badgerfish;charset=UTF-8
				int off = messageType.indexOf(';');
				// off > 0 keeps a string that starts with ';' unchanged.
				if (off > 0) {
					messageType = messageType.substring(0, off);
				}
			}
			// The comparison is exact and case-sensitive; only these two JSON types are validated.
			if ("application/json".equals(messageType)
					|| "application/json/badgerfish"
					.equals(messageType)) {
				RESTUtil.validateContent(axisOutMsgCtx, messageType);
			}
		}

		// We should never cache the body if it is DELETE operation.
		String contentType = (String) axisOutMsgCtx.getProperty("ContentType");
		if ("application/json".equals(contentType) || "application/json/badgerfish".equals(contentType)) {
			String outgoingHTTPMethod = (String) axisOutMsgCtx.getProperty("HTTP_METHOD");
			boolean isDelete = outgoingHTTPMethod.equalsIgnoreCase("DELETE");			
			if (!isDelete && !RESTUtil.isContentCached(originalInMsgCtx)) {
				RESTUtil.putToCache(axisOutMsgCtx, true);
			}

		}


	}
	
	/**
	 * Makes the outbound context from the inbound one: a partial clone that shares the inbound
	 * envelope, keeps or replaces the message ID, and copies transport headers, the binding's HTTP
	 * location, the incoming transport name, the "endpoint" property and the client timeout.
	 */
	private static org.apache.axis2.context.MessageContext cloneForSend(
			org.apache.axis2.context.MessageContext ori) throws AxisFault {

		org.apache.axis2.context.MessageContext newMC =
			MessageHelper.clonePartially(ori);
		newMC.setEnvelope(ori.getEnvelope());

		// If the addressing headers were added by the ESB, the original message id is kept
		// on the clone; otherwise the newly generated message id is used.
		Boolean isAddrAddedByESB =
			(Boolean) ori.getProperty("isAddressingHeadersAddedByESB");
		// Only the presence of the flag is checked, so even Boolean.FALSE keeps the inbound
		// message ID on the clone.
		if (isAddrAddedByESB == null) {
			if (logger.isTraceEnabled()){
				logger.trace("0050.0675",
						new Object[] {pgUgen.getCorrelationIDFromMsgCntx(ori),
								newMC.getMessageID() });
			}
		} else {
			if (logger.isTraceEnabled()){
				logger.trace("0050.0676",
						new Object[] {pgUgen.getCorrelationIDFromMsgCntx(ori),
								ori.getMessageID() });
			}
			newMC.setMessageID(ori.getMessageID());
		}

		newMC.setProperty("TRANSPORT_HEADERS",
				ori.getProperty("TRANSPORT_HEADERS"));
		AxisBindingOperation axisBinOp = 
			(AxisBindingOperation) ori.getProperty("AxisBindingOperation");
		if (axisBinOp != null) {
			// The binding's HTTP location is later read by the REST URL builders, which remove it
			// once used.
			String httpLoc = (String) axisBinOp.getProperty("whttp:location");
			newMC.setProperty("whttp:location", httpLoc);
		}
		newMC.setIncomingTransportName(ori.getIncomingTransportName());
		
		// copy transport information -  http method, path etc for outbound processing
		Object endpoint = ori.getProperty("endpoint");
		newMC.setProperty("endpoint", endpoint);
		
		// The outbound client gets the same timeout as the inbound options.
		newMC.getOptions().setTimeOutInMilliSeconds(ori.getOptions().getTimeOutInMilliSeconds());
		return newMC;
	}
	
	/**
	 * Resolves a registry entry to a Neethi Policy; an entry that is missing or not an OMElement
	 * goes to handleException, which throws.
	 */
	private static Policy getPolicy(final MessageContext synCtx,
			String propertyKey) {
		Object property = synCtx.getEntry(propertyKey);

		if (property != null && property instanceof OMElement) {
			return PolicyEngine.getPolicy((OMElement) property);
		} else {
			org.apache.axis2.context.MessageContext svcMsgCtx =
				((PGAxis2MessageContext)synCtx).getAxis2MessageContext();
			handleException("0050.0026",
					propertyKey, svcMsgCtx);
		}
		return null;
	}

	/**
	 * Logs the key with the correlation ID, message and service name, then throws a PGException
	 * carrying the message, so it never returns normally.
	 */
	protected static void handleException(String key, String msg,
													org.apache.axis2.context.MessageContext mc) {
		String proxyName;

		proxyName = VersioningUtils.getServiceName(mc.getAxisService());
				logger.error(key,
					new Object[] {pgUgen.getCorrelationIDFromMsgCntx(mc), msg,
								proxyName});


		throw new PGException(PGAxis2FlexibleMEPClient.class,
				PGLoggingResources.getBundleName(
						PGAxis2FlexibleMEPClient.class), key,
				new Object[] { msg });
	}

	/**
	 * Detaches every SOAPHeaderBlock in the list, and other OMElements only when their namespace
	 * is one of the two WS-Addressing namespaces; other objects are ignored.
	 */
	private static void detachAddressingInformation(ArrayList headerInformation){
		Iterator iterator = headerInformation.iterator();
		while (iterator.hasNext()) {
			Object o = iterator.next();
			if (o instanceof SOAPHeaderBlock) {
				SOAPHeaderBlock headerBlock = (SOAPHeaderBlock) o;
				headerBlock.detach();
			} else 	if (o instanceof OMElement) {
				OMElement om = (OMElement)o;
				final OMNamespace ns;
				if((ns = om.getNamespace()) != null){
					String namespace = ns.getNamespaceURI();
					if ("http://schemas.xmlsoap.org/ws/2004/08/addressing".equals(namespace)
							|| "http://www.w3.org/2005/08/addressing".equals(namespace)) {
						om.detach();
					}
				}
			}
		}
	}

	protected static void updateEndpoint(EndpointDefinition ep, 
			org.apache.axis2.context.MessageContext inMsgCtx,
			org.apache.axis2.context.MessageContext outMsgCtx) {

		// Stays empty when debug is off; it is still passed to the unguarded debug call below.
		String corrId = "";
		String address = ep.getAddress();
		if(logger.isDebugEnabled()){
			corrId = pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx);
			logger.debug("0050.0230",new Object[] {corrId, address});
		}
		EndpointReference reqEpr = inMsgCtx.getTo();
		if (reqEpr != null) {
			String reqUrl = reqEpr.getAddress();
			logger.debug("0050.0231",new Object[] {corrId, reqUrl});
			// append the dyn endpoint
			int dynamicRouteAliasIndex = address.indexOf("${sys:dyn-Endpoint}");
			int tokenIndex = address.indexOf("${sys:resource_path}");

			// The dynamic alias is replaced here only when it comes before the resource token or
			// there is no resource token.
			if ((dynamicRouteAliasIndex != -1) && (tokenIndex ==-1 || dynamicRouteAliasIndex < tokenIndex)) {
				if (tokenIndex==-1) {
					logger.trace("0050.0109");
				} else {
					logger.trace("0050.0110");
				}
				String url = (String)inMsgCtx.getProperty("pg.dynamicURL");
				String quotedRegex = Pattern.quote("${sys:dyn-Endpoint}");
				address = address.replaceFirst(quotedRegex,Matcher.quoteReplacement(url));
				outMsgCtx.setTo(new EndpointReference(address));
				// Recomputed because the replacement shifts the resource token's position.
				tokenIndex = address.indexOf("${sys:resource_path}");
			}
			
			// A resource token selects the REST 2.0 path rules and cuts the address at the token;
			// without one the older REST rules apply to the whole address.
			if (tokenIndex != -1) {
				logger.debug("0050.0652",new Object[] {corrId,"new"});
				address = address.substring(0, tokenIndex);
				outMsgCtx.setTo(new EndpointReference(address.toString()));
				updateEndpointsForREST20(inMsgCtx, outMsgCtx, address, reqUrl);
			}else{
				logger.debug("0050.0652",new Object[] {corrId,"old"});
				updateEndpointsForREST(inMsgCtx, outMsgCtx, address, reqUrl);
			}
			
			// Alias after the token: the dynamic URL is appended to whatever To address the REST
			// 2.0 step produced, with a '/' between.
			if ((tokenIndex != -1) 
					&& (dynamicRouteAliasIndex != -1) && (dynamicRouteAliasIndex > tokenIndex)) {
				logger.trace("0050.0111");
				String dynamicUrl = 
					(String)inMsgCtx.getProperty("pg.dynamicURL");
				address = outMsgCtx.getTo().getAddress();
				String uri = new StringBuilder(address).append("/").append(dynamicUrl).toString();
				outMsgCtx.setTo(new EndpointReference(uri));
			}
		}
	}

	/**
	 * Applies only when whttp:location is non-empty and has no '{' template; it builds the context
	 * path, service name and operation name as the path to match and treats the match as exact.
	 */
	private static void updateEndpointsForREST(org.apache.axis2.context.MessageContext inMsgCtx,
			org.apache.axis2.context.MessageContext outMsgCtx,
			String address, String reqUrl) {

		String httpLoc = (String) outMsgCtx.getProperty("whttp:location");
		if (StringUtils.isNotEmpty(httpLoc) && (httpLoc.indexOf("{") == -1)) {
			// create the url string that will invoke the matching proxy service

			String ctxPath = inMsgCtx.getConfigurationContext().getServiceContextPath();
			String svcName = VersioningUtils.getServiceName(inMsgCtx.getAxisService());
			String opName = inMsgCtx.getAxisOperation().getName().getLocalPart(); // method name - op name
			String urlPath = new StringBuilder(ctxPath).append("/").
			append(svcName).append("/").append(opName).toString();

			logger.debug("0050.0232",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),urlPath});

			PGAxis2FlexibleMEPClient.updateEndpoint(outMsgCtx, inMsgCtx, address, reqUrl, urlPath, true);

			/*
			 * remove the WHTTP-Location property from the newly created message context (client
			 * proxy invoke or rest proxy mediation scenario)
			 */
			outMsgCtx.removeProperty("whttp:location");
		} else {
			logger.debug("0050.0236",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),httpLoc});
		}

	}
	
	private static void updateEndpoint(org.apache.axis2.context.MessageContext outMsgCtx,
			org.apache.axis2.context.MessageContext inMsgCtx, 
			String address, String reqUrl, String urlPath, boolean isExactMatch) {

		// An exact, case-insensitive match means there is no suffix and To stays unchanged.
		if (! urlPath.equalsIgnoreCase(reqUrl)) {
			// need to derive more suffix elements
			int startIdx = reqUrl.indexOf(urlPath);
			if (startIdx >= 0) {
				// now look for any Query parameters
				int endIdx = reqUrl.indexOf("?");
				if (endIdx == -1) {
					endIdx = reqUrl.length();
					String inMethod = 
						(String)inMsgCtx.getProperty("HTTP_METHOD_OBJECT");
					String outMethod = 
						(String)outMsgCtx.getProperty("HTTP_METHOD_OBJECT");
					// whttp:ignoreUncited is set only for a non-exact match where both the inbound
					// and outbound methods are GET.
					if (! isExactMatch) {
						// request was a GET and we're dispatching to a GET
						// (here the request matched a suffix of the url-path)
						if ("GET".equals(inMethod) && "GET".equals(outMethod)) {
							// this is where in case of requests with more elements specified
							// than was expected, we need to ignore them and relay the request
							// to the backend. This property is interpreted within the Axis2 HTTP
							// transport.
							outMsgCtx.setProperty("whttp:ignoreUncited", "true");
						}
					}
				}

				startIdx = startIdx + urlPath.length() + 1; // +1 to eat the additional '/'
				// When nothing follows the path, To is left as it was.
				if (startIdx < endIdx) {
					String uncitedPath = reqUrl.substring(startIdx, endIdx);
					logger.debug("0050.0233",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),uncitedPath});
					try {
						// append a '/' to the address so that URI resolves
						// uncitedpath as child resource
						if (! address.endsWith("/")) {
							address = address + "/";
						}
						URI addrUri = new URI(address);
						// whenever there is an illegal char (like apostrophe and so forth) in the uncited path
						// replace that with quote string
						uncitedPath = URIEncoderDecoder.quoteIllegal(uncitedPath, "-._~!$&()*+,;=:@?/%"); //convert illegal URI char to %xx
						addrUri = addrUri.resolve(uncitedPath);
						logger.debug("0050.0234",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),addrUri.toString()});
						outMsgCtx.setTo(new EndpointReference(addrUri.toString()));
					} catch (URISyntaxException e) {
						logger.warn("0050.0235",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),e});
					} catch (UnsupportedEncodingException e) {
						logger.warn("0050.0235",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),e});
					}
				}
			}
		}
		
	}

	/**
	 * Builds the match path as context path, optional pg.vs.url, display name and, when runtime
	 * versioning is on, the display version, then appends the request suffix. It is skipped only
	 * when whttp:location is empty, or when the location holds a '{' template, the body is
	 * form-urlencoded and the match was exact.
	 */
	private static void updateEndpointsForREST20(org.apache.axis2.context.MessageContext inMsgCtx,
			org.apache.axis2.context.MessageContext outMsgCtx, 
			String address, String reqUrl) {
		
		String contentType = (String) outMsgCtx.getProperty("ContentType");
		String httpLoc = (String) outMsgCtx.getProperty("whttp:location");
		boolean isExactMatch = true;
		Object exactMatchProp = inMsgCtx.getProperty("pg:exactOperationFound");
		if (exactMatchProp != null) { 
			// The property is cast to Boolean; when absent the match is treated as exact.
			isExactMatch = (Boolean) exactMatchProp;
		}

		boolean isApplicationURLEncoded = "application/x-www-form-urlencoded".equals(contentType);
		boolean needToAppend = isApplicationURLEncoded && !isExactMatch;
		if (StringUtils.isNotEmpty(httpLoc) &&  
				((httpLoc.indexOf("{") == -1) || !isApplicationURLEncoded || needToAppend)) {
			// create the url string that will invoke the matching proxy service

			String ctxPath = inMsgCtx.getConfigurationContext().getServiceContextPath();
			AxisService axisService = inMsgCtx.getAxisService();
			
			StringBuilder urlPathBuilder = new StringBuilder(ctxPath).append("/");
			
			String svcName = (String) axisService.getParameterValue("pg.vs.displayName");
			String invokeURL = (String) axisService.getParameterValue("pg.vs.url");
			String displayVersion = (String) axisService
					.getParameterValue("pg.vs.displayVersion");
			// For example context path "ws", no pg.vs.url, name "Orders" and version "1.0" with
			// versioning on gives "ws/Orders/1.0".
			if(invokeURL != null) {
				urlPathBuilder.append(invokeURL).append("/");
			};
			urlPathBuilder.append(svcName);
			
			if (VersioningUtils.isVersioningInfoIncludedAtRuntime(inMsgCtx)) {
				urlPathBuilder.append("/").append(displayVersion);
			}
			String urlPath = urlPathBuilder.toString();

			logger.debug("0050.0232",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx),urlPath});

			PGAxis2FlexibleMEPClient.updateEndpoint(outMsgCtx, inMsgCtx, address, reqUrl, urlPath, isExactMatch);

			/*
			 * remove the WHTTP-Location property from the newly created message context (client
			 * proxy invoke or rest proxy mediation scenario)
			 */
			outMsgCtx.removeProperty("whttp:location");
		} else {
			logger.debug("0050.0236",new Object[] {pgUgen.getCorrelationIDFromMsgCntx(inMsgCtx),httpLoc});
		}
			}
	
	/**
	 * For REST contexts only: turns off the SOAP action, clears the explicit SOAP 1.1 flag and
	 * removes any SOAPAction entry from the transport header map.
	 */
	protected static void updateSoapAction(org.apache.axis2.context.MessageContext ctx) {

		if (ctx != null && ctx.isDoingREST()) {
			if (logger.isDebugEnabled()) {

				String proxyName;
				try {
					// A failure while reading the service name falls back to "" so that debug
					// logging cannot stop the send.
					proxyName = VersioningUtils.getServiceNameWithVersion(ctx.getAxisService());
				} catch (Exception ex){
					proxyName = "";
				}
				logger.debug("0050.0253", new Object[]
						{pgUgen.getCorrelationIDFromMsgCntx(ctx), proxyName});
			}

			ctx.getOptions().setProperty(org.apache.axis2.Constants.Configuration.DISABLE_SOAP_ACTION, true);
			ctx.setIsSOAP11Explicit(false);
			Map tMap = (Map)ctx.getProperty("TRANSPORT_HEADERS");
			if (tMap != null) {
				tMap.remove("SOAPAction");
			}
		}
	}
	
	/**
	 * For REST contexts only: sends badgerfish JSON as plain "application/json" and strips the
	 * generated boundary from multipart types when setting messageType.
	 */
	private static void updateContentType(org.apache.axis2.context.MessageContext ctx) {
		if ((ctx != null) && ctx.isDoingREST()) {
			String contentType = (String) ctx.getProperty("ContentType");

			if ("application/json/badgerfish".equals(contentType)) {
				ctx.setProperty("ContentType", "application/json");
			}

			// For multipart content the boundary string is generated dynamically.
			// Strip out boundary from messageType if present so that it can be properly mapped.
			CustomContentTypesManager contentTypeManager = (CustomContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandler");
			// The lookup uses the content type read before the badgerfish rename above.
			JaxbContentType jaxbModel = contentTypeManager.getModelObjectForContentType(contentType);
			if (jaxbModel != null && JaxbContentTypesEnum.MULTIPART.equals(jaxbModel.getType())) {
				// Both ";boundary" and "; boundary" are recognised; for "multipart/form-data;
				// boundary=abc" the index is 19 and messageType becomes "multipart/form-data".
				int indexOf = contentType.indexOf(";boundary");
				if(indexOf == -1){
					indexOf = contentType.indexOf("; boundary");
				}
				if (indexOf > 0) {
					String  contentTypeRemovedWithTheBoundaryInfo = contentType.substring(0,indexOf);
					ctx.setProperty("messageType",contentTypeRemovedWithTheBoundaryInfo);
				}
			} 
		
		}
	}
	
	/**
	 * Copies the native-service, outbound and issuer Rampart policies from the inbound context and
	 * sets the addressing properties. Because it runs after send's addressing setup, its version
	 * and disable flag replace those chosen there.
	 */
	private static void applyOutboundPolicy(org.apache.axis2.context.MessageContext originalInMsgCtx, 
											org.apache.axis2.context.MessageContext axisOutMsgCtx) {							
		// Any exception ends the remaining steps and stops the send.
		try {
			Object nativeServicePolicyProp = originalInMsgCtx.getProperty("rampartOutPolicy");
			if (nativeServicePolicyProp != null) {
				// The native-service policy is added to the outbound service's policy include and
				// applied to the service; send's finally block clears it afterwards.
				Policy nativeServicePolicy = (Policy) nativeServicePolicyProp;
				PolicyInclude pi = axisOutMsgCtx.getAxisService().getPolicyInclude();
				pi.addPolicyElement(3, nativeServicePolicy);
				axisOutMsgCtx.getAxisService().applyPolicy(nativeServicePolicy);
				// property for logging policy on journal log
				axisOutMsgCtx.setProperty("rampartOutPolicy", nativeServicePolicy);
			}

			Object outboundRampartPolicyProp = originalInMsgCtx.getProperty("rampartPolicy");
			if(outboundRampartPolicyProp != null) {
				Policy outboundRampartPolicy = (Policy) outboundRampartPolicyProp;
				axisOutMsgCtx.setProperty("rampartPolicy", outboundRampartPolicy);
			}

			Object issuerPolicyProp = originalInMsgCtx.getProperty("rampartStsPolicy");
			if(issuerPolicyProp != null) {
				Policy issuerPolicy = (Policy) issuerPolicyProp;
				axisOutMsgCtx.setProperty("rampartStsPolicy", issuerPolicy);
			}
			axisOutMsgCtx.setProperty("WSAddressingVersion" , "http://www.w3.org/2005/08/addressing");
			// The inbound WS-Addressing action is copied only when it is non-empty.
			if (originalInMsgCtx.getWSAAction() != null && !originalInMsgCtx.getWSAAction().equals("")) {
				axisOutMsgCtx.setWSAAction(originalInMsgCtx.getWSAAction());
			}
			axisOutMsgCtx.setProperty("disableAddressingForOutMessages", "false");
			axisOutMsgCtx.setProperty("ReplaceAddressingHeaders", "true");
		} catch (Exception e){
			// Wrapped in an unchecked exception, so send's AxisFault handler does not run for it,
			// but send's finally block still clears the policies.
			throw new IllegalStateException("Exception occurred while applying outbound policies", e);
		}
	}
	
	/**
	 * Copies the security-token request parameters to the outbound context; a missing value is
	 * copied as null.
	 */
	private static void addIssuerRequestParamsToOutbound(org.apache.axis2.context.MessageContext inMessageCtx, 
		org.apache.axis2.context.MessageContext outboundMsgCtx) {
		
		outboundMsgCtx.setProperty("RequestSecurityTokenParameters",inMessageCtx.getProperty("RequestSecurityTokenParameters"));
		
	}
}

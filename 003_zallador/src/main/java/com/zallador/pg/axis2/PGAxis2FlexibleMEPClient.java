/*
 * Sends a gateway request on to its backend endpoint as a subclass of Synapse's
 * Axis2FlexibleMEPClient. send clones the inbound Axis2 message context and may convert a REST
 * request to SOAP. It then applies the endpoint's format, attachment and encoding settings and
 * rewrites the target address through the updateEndpoint family. Next it picks an anonymous
 * service and operation and executes an OperationClient. The inbound and outbound contexts share
 * state only through named properties, copied forward before the call and back afterwards,
 * including on an AxisFault before it is rethrown. The order is fixed: address rewrites come
 * before the REST tweaks, and the outbound AxisMessage must exist before applyOutboundPolicy
 * engages or disengages the security module on it.
 */
package com.zallador.pg.axis2;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.BaseAnalyticsManager;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.PgMenModule;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.context.ServiceGroupContext;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.AxisServiceGroup;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.util.URIEncoderDecoder;
import org.apache.commons.httpclient.HttpStatus;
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
 * Holds no instance state: every field and method is static, so each call to send builds its own
 * contexts, options and client.
 */
public class PGAxis2FlexibleMEPClient extends Axis2FlexibleMEPClient {

	/**
	 * Ties this class's messages to the ROUTING logging facility; it must be declared above logger
	 * because logger is derived from it during static initialisation.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxis2FlexibleMEPClient.class, ILoggerProvider.LoggingFacility.ROUTING);
	
	protected static final PGLogger logger = LOG_RES.logger();
	
	/**
	 * Property key for the map of HTTP transport headers. It is read from the inbound context,
	 * shared with the clone, and copied back from the outbound context on faults.
	 */
	private static final String TRANSPORT_HEADERS = "TRANSPORT_HEADERS";
	
	/**
	 * Axis2 module name that applyOutboundPolicy engages on, or disengages from, the outgoing
	 * AxisMessage.
	 */
	private static final String RAMPART = "rampart";
	
	protected static PGSynapseCallbackReceiver pgsynapseCallbackReceiver;

	/**
	 * Entry point for one backend call. endpoint may be null: then no separate listener, no
	 * WS-Security, WS-RM or WS-Addressing, no format or address changes, and a callback timeout of
	 * "now". synapseOutMessageContext must be a PGAxis2MessageContext because it is cast without a
	 * check. On success the backend status is copied to the inbound context. An AxisFault is
	 * rethrown after fault details are copied back. An exception from applyOutboundPolicy surfaces
	 * as IllegalStateException and skips that copying, though the finally block still runs.
	 */
	@SuppressWarnings({"unchecked"})
    public static void send(EndpointDefinition endpoint, MessageContext synapseOutMessageContext) throws AxisFault {

        // These defaults stay in force when endpoint is null.
        boolean separateListener = false;

        // WS-Security
        boolean wsSecurityEnabled = false;
        String wsSecPolicyKey = null;

        // WS-RM
        boolean wsRMEnabled = false;
        String wsRMPolicyKey = null;

        // WS-Addressing
        boolean wsAddressingEnabled = false;
        String wsAddressingVersion = null;

        // configure optional EPR properties
        if (endpoint != null) {

            separateListener = endpoint.isUseSeparateListener();

            // determine WS-Security properties
            wsSecurityEnabled = endpoint.isSecurityOn();
            wsSecPolicyKey = endpoint.getWsSecPolicyKey();

            // determine WS-RM properties
            wsRMEnabled = endpoint.isReliableMessagingOn();
            wsRMPolicyKey = endpoint.getWsRMPolicyKey();

            // determine WS-Addressing properties
            wsAddressingEnabled = endpoint.isAddressingOn() || wsSecurityEnabled || wsRMEnabled;

            wsAddressingVersion = endpoint.getAddressingVersion();
        }

        // save original context
        org.apache.axis2.context.MessageContext originalInMsgCtx = ((PGAxis2MessageContext) synapseOutMessageContext).getAxis2MessageContext();
        // create the Axis2 out message context from original message context
        org.apache.axis2.context.MessageContext axisOutMsgCtx = cloneForSend(originalInMsgCtx);
        AxisService as = originalInMsgCtx.getAxisService();
        // Any non-null value triggers conversion, because the value itself is never inspected;
        // even the string "false" starts it.
        String shldConvertToSoap = (String)originalInMsgCtx.getProperty("pg:convertToSoap");
        if (shldConvertToSoap != null) {
            RESTToSOAPConvertor convertor = new RESTToSOAPConvertor(originalInMsgCtx, axisOutMsgCtx);
            // MTOM is checked first, so an endpoint with both MTOM and SwA gives the converter
            // only "enableMTOM".
            if (endpoint != null && endpoint.isUseMTOM()) {
                convertor.setOptimization("enableMTOM");
            }
            else if (endpoint != null && endpoint.isUseSwa()) {
                convertor.setOptimization("enableSwA");
            }
            convertor.convertToSOAP();
            // Stored so the catch block below can call handleFault on the same converter instance.
            axisOutMsgCtx.setProperty("pg.restToSOAPConvertor", convertor);
            // Wraps the converted outbound context in its own Synapse context so the lazy
            // mediators run on the SOAP form, not on the original REST message.
            MessageContext soapMsgContext = new PGAxis2MessageContext(axisOutMsgCtx, PolicyGateway.getPGConfiguration(), PolicyGateway.getPGSynapseEnvironment());
            ((PGAxis2MessageContext)synapseOutMessageContext).getLazyMediatorProcessor().process(soapMsgContext);
            
        }
        ConfigurationContext axisCfgCtx = axisOutMsgCtx.getConfigurationContext();
        AxisConfiguration axisCfg = axisCfgCtx.getAxisConfiguration();

        PGMessageSerializationHandler serialHandler = (PGMessageSerializationHandler)synapseOutMessageContext.getProperty("messageSerializationHandlerKey");
        // The handler is optional. When present, it receives the versioned service name and the
        // outbound context before any endpoint settings are applied.
        if (serialHandler != null) {
            serialHandler.setContextBeforeSendingProviderRequest(VersioningUtils.getServiceNameWithVersion(as), axisOutMsgCtx);
        }

        // configure optional EPR properties
        if (endpoint != null) {


            // set message format properties (incl. REST)
            if ("pox".equals(endpoint.getFormat())) {
            	axisOutMsgCtx.setDoingREST(true);
            } else if ("get".equals(endpoint.getFormat())) {
            	axisOutMsgCtx.setDoingREST(true);
            	// A "get" endpoint also forces the outgoing HTTP method to GET, whatever the
            	// inbound method was.
            	axisOutMsgCtx.setProperty("HTTP_METHOD", "GET");
            } else if ("soap11".equals(endpoint.getFormat())) {
            	axisOutMsgCtx.setDoingREST(false);
            	// Dropping messageType keeps a type copied from a REST request from driving the
            	// SOAP send.
            	axisOutMsgCtx.removeProperty("messageType");
                // The WS-Addressing action fills SOAPAction only when SOAPAction is unset; an
                // existing SOAPAction is kept.
                if(axisOutMsgCtx.getSoapAction() == null && axisOutMsgCtx.getWSAAction() != null) {
                	axisOutMsgCtx.setSoapAction(axisOutMsgCtx.getWSAAction());
                }
                // if the payload is SOAP12, but the format selected is SOAP 11
                // we need to convert the payload back to SOAP11
                if (!axisOutMsgCtx.isSOAP11()) {
                    SOAPUtils.convertSOAP12toSOAP11(axisOutMsgCtx);
                }
            } else if ("soap12".equals(endpoint.getFormat())) {
            	axisOutMsgCtx.setDoingREST(false);
            	axisOutMsgCtx.removeProperty("messageType");
                if(axisOutMsgCtx.getSoapAction() == null && axisOutMsgCtx.getWSAAction() != null) {
                	axisOutMsgCtx.setSoapAction(axisOutMsgCtx.getWSAAction());
                }
                // if the payload is SOAP11, but the format selected is SOAP 12
                // we need to convert the payload to SOAP12
                if (axisOutMsgCtx.isSOAP11()) {
                    SOAPUtils.convertSOAP11toSOAP12(axisOutMsgCtx);
                }
            }

            // MTOM wins over SwA: with both flags set, MTOM is on and SwA is explicitly off.
            if (endpoint.isUseMTOM()) {
           		axisOutMsgCtx.setDoingMTOM(true);
           		axisOutMsgCtx.setProperty("enableMTOM", "true");
            	axisOutMsgCtx.setDoingSwA(false);
            } else {
            	axisOutMsgCtx.setDoingMTOM(false);
                if (endpoint.isUseSwa()) {
                	axisOutMsgCtx.setDoingSwA(true);
                	axisOutMsgCtx.setProperty("enableSwA", "true");
                } else {
                	axisOutMsgCtx.setDoingSwA(false);
                }
            }

            // The clone's character encoding is overridden only when the endpoint defines one.
            if (endpoint.getCharSetEncoding() != null) {
            	axisOutMsgCtx.setProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING,
                        endpoint.getCharSetEncoding());
            }
            // Stays empty when the endpoint has no address. updateEndpoint then finds neither
            // alias in "" and falls through to the SOAP/old REST path.
            String endpointAddress = "";
            if (endpoint.getAddress() != null) {
            	// Placeholders are resolved before the EndpointReference is built, so later
            	// rewrites see the concrete URL.
            	endpointAddress = getResolvedEndpoint(endpoint.getAddress(), synapseOutMessageContext);
            	axisOutMsgCtx.setTo(new EndpointReference(endpointAddress));
            }

            if (endpoint.isUseSeparateListener()) {
            	axisOutMsgCtx.getOptions().setUseSeparateListener(true);
            }

            // May replace the To address again (dynamic route, resource path, uncited path), so it
            // must run after setTo above.
            updateEndpoint(endpointAddress, originalInMsgCtx, axisOutMsgCtx);
            // Records the final backend URL after all rewrites, on both contexts, so the inbound
            // side also knows where the call went.
            if(axisOutMsgCtx.getTo() != null){
            	axisOutMsgCtx.setProperty("pg.native.endpoint", axisOutMsgCtx.getTo().getAddress());
            	originalInMsgCtx.setProperty("pg.native.endpoint", axisOutMsgCtx.getTo().getAddress());
            }
            // Both helpers act only when the message is sent as REST, so the format branch above
            // must already have set that flag.
            updateSoapAction(axisOutMsgCtx);
            updateContentType(axisOutMsgCtx);

        }

        if (wsAddressingEnabled) {
            // "submission" maps to the 2004/08 namespace and "final" to the 2005/08 one. Any other
            // value sets no version property and leaves the default in place.
            if(wsAddressingVersion != null && "submission".equals(wsAddressingVersion)) {
            	axisOutMsgCtx.setProperty("WSAddressingVersion", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
            } else if(wsAddressingVersion != null && "final".equals(wsAddressingVersion)) {
            	axisOutMsgCtx.setProperty("WSAddressingVersion", "http://www.w3.org/2005/08/addressing");
            }

        	// The disable flag is always set explicitly, either way, so a value inherited through
        	// the clone cannot decide addressing.
        	axisOutMsgCtx.setProperty("disableAddressingForOutMessages", Boolean.FALSE);
        } else {
        	axisOutMsgCtx.setProperty("disableAddressingForOutMessages", Boolean.TRUE);
        }
		// The anonymous service is chosen from the configuration by the three WS-* flags, so its
		// setup depends on the same flags computed above.
		AxisService anoymousService = PGAnonymousServiceFactory.getAnonymousService(
				(PGConfiguration) synapseOutMessageContext.getConfiguration(),
				axisCfg, wsAddressingEnabled, wsRMEnabled, wsSecurityEnabled);

		// A fresh ServiceGroupContext is built for each send around the anonymous service's group.
		ServiceGroupContext sgc = new ServiceGroupContext(axisCfgCtx,(AxisServiceGroup) anoymousService.getParent());
		ServiceContext serviceCtx = sgc.getServiceContext(anoymousService);


		// Treated as out-only if the Synapse OUT_ONLY property equals the string "true" or the
		// inbound operation uses the WSDL 2.0 in-only pattern. A Boolean TRUE in OUT_ONLY does not
		// match this test.
		boolean outOnlyMessage = ("true".equals(synapseOutMessageContext.getProperty("OUT_ONLY"))
				||  "http://www.w3.org/ns/wsdl/in-only"
						.equals(originalInMsgCtx.getOperationContext().getAxisOperation()
								.getMessageExchangePattern()));

        // The chosen operation decides both the client type and the "Out" message used further
        // down.
        AxisOperation axisAnonymousOperation = anoymousService.getOperation(outOnlyMessage ?
                                                                           new QName("anonOutonlyOp") : new QName("anonOutInOp"));


        Options clientOptions = new Options();
        // The separate-listener choice comes from the endpoint, or stays false when there is none.
        clientOptions.setUseSeparateListener(separateListener);

		// Checking if the incoming request is sending gzip data and set the gzip request to true
		Map<String, String> inTransportHeaders = (Map<String, String>) originalInMsgCtx
				.getProperty(TRANSPORT_HEADERS);
		/** obtain the header for Content-Encoding **/
		String contentEncodingHeader = RuntimeHttpUtils.getHeaderIgnoreCase(inTransportHeaders, HTTPConstants.HEADER_CONTENT_ENCODING);
		/** Add header to MessageContext Option **/
		if (contentEncodingHeader != null && contentEncodingHeader.toLowerCase().contains(HTTPConstants.COMPRESSION_GZIP)) {
			// The gzip flag goes onto the inbound options before they are handed to clientOptions
			// below; reversing these steps would leave the backend request uncompressed.
			originalInMsgCtx.getOptions().setProperty("transport.http.gzipRequest", true);
		}

		Map<String, Object> inOptionProp = originalInMsgCtx.getOptions().getProperties();

		if (inOptionProp != null) {
			// The inbound option properties, including any gzip flag, become the client's option
			// properties.
			clientOptions.setProperties(inOptionProp);
		}
        
        // The RM policy is applied only when the registry entry is an OMElement; any other entry
        // type is skipped without an error.
        if (wsRMEnabled && wsRMPolicyKey != null) {
            Object property = synapseOutMessageContext.getEntry(wsRMPolicyKey);
            if (property instanceof OMElement) {
                OMElement policyOMElement = (OMElement) property;
                RMAssertionBuilder builder = new RMAssertionBuilder();
                SandeshaPolicyBean sandeshaPolicyBean = (SandeshaPolicyBean) builder.build(policyOMElement, null);
                Parameter policyParam = new Parameter("Sandesha2PropertyBean", sandeshaPolicyBean);
                // The Sandesha2 policy bean is attached as a parameter on the anonymous service,
                // not on this message.
                anoymousService.addParameter(policyParam);
            }
        }

        if (wsSecurityEnabled) {

            if (wsSecPolicyKey != null) {
                // getPolicy throws a PGException when the key does not resolve to an OMElement,
                // which aborts the send before the client is created.
                clientOptions.setProperty("rampartPolicy", getPolicy(synapseOutMessageContext,
                        wsSecPolicyKey));
            }
            // If there is no SOAP header so far, insert one now.
            if (axisOutMsgCtx.getEnvelope().getHeader() == null) {
                // The header is built with the factory that matches the envelope's SOAP version.
                SOAPFactory fac = (axisOutMsgCtx.isSOAP11() ? OMAbstractFactory.getSOAP11Factory() :
                        OMAbstractFactory.getSOAP12Factory());
                fac.createSOAPHeader(axisOutMsgCtx.getEnvelope());
            }
        }

        OperationClient mepClient = null;
        // Out-only messages use the operation's own client; request-response messages use
        // PGAxisOperationClient.
        if(outOnlyMessage){
        	mepClient = axisAnonymousOperation.createClient(serviceCtx, clientOptions);
        } else {
        	mepClient =  new PGAxisOperationClient(axisAnonymousOperation, serviceCtx, clientOptions);
        }

        // Properties set on axisOutMsgCtx after this call still apply, because the client holds
        // the same context object.
        mepClient.addMessageContext(axisOutMsgCtx);
        // Copy the API id of the gateway service to the outgoing message
        if (originalInMsgCtx.getProperty("PGService") != null) {
        	Service pgService = (Service) originalInMsgCtx.getProperty("PGService");
        	axisOutMsgCtx.setProperty("VirtualService_Name", pgService.getApiId());
        }
        // Both values are copied even when null, which overwrites anything the clone carried under
        // these keys.
        axisOutMsgCtx.setProperty("Max_Payload_size",originalInMsgCtx.getProperty("Max_Payload_size"));
        axisOutMsgCtx.setProperty("ServiceResultCacheElementTimeToLive",originalInMsgCtx.getProperty("ServiceResultCacheElementTimeToLive"));

        // Keep the association between original in message ID and out message id
        originalInMsgCtx.setProperty("OutboundMessageID", axisOutMsgCtx.getMessageID());

        // The outbound AxisMessage is built from the anonymous operation's "Out" message.
        // applyOutboundPolicy relies on it being set here.
        axisOutMsgCtx.setAxisMessage(new AxisMessage(axisAnonymousOperation.getMessage("Out")));

        if(!outOnlyMessage) {
        	// A response callback exists only for request-response sends.
        	AsyncCallback callback = new AsyncCallback(synapseOutMessageContext);
	        if (endpoint != null) {
	        	// The timeout is an absolute time. For example, a clock of 1000 ms plus a 30000 ms
	        	// duration gives a deadline of 31000 ms.
	        	callback.setTimeOutOn(System.currentTimeMillis() + endpoint.getTimeoutDuration());
	        	callback.setTimeOutAction(endpoint.getTimeoutAction());
	        } else {
	        	// Without an endpoint the deadline is the current time, and no timeout action is
	        	// set.
	        	callback.setTimeOutOn(System.currentTimeMillis());
	        }
	        mepClient.setCallback(callback);
        }

        // Adding Module to anonymous service
        AxisModule axisModule = axisCfg.getModule(PgMenModule.MODULE_NAME);
        // The module named by PgMenModule is engaged on the anonymous service for this send.
        anoymousService.engageModule(axisModule);
        axisOutMsgCtx.setProperty("pg.service.consumer.name", originalInMsgCtx.getProperty("pg.service.consumer.name"));
        // Suppressing HTTP header generation for possible PG response
        originalInMsgCtx.getOperationContext().setProperty(org.apache.axis2.Constants.RESPONSE_WRITTEN, "SKIP");
        // The marker parameter is added only once, with an empty value, even though the anonymous
        // service is reused.
        if (anoymousService.getParameter("nativeService") == null) {
        	anoymousService.addParameter("nativeService", "");
        }
        // Runs after the address rewrites and the module engagement, and does nothing unless the
        // inbound service is flagged REST 2.0.
        updateParametersAndEnv(originalInMsgCtx, axisOutMsgCtx);

        // The summary string is built only when debug logging is on.
        if (logger.isDebugEnabled()) {
            logger.debug("0104.0019", new Object[] {"Sending [add = " + wsAddressingEnabled + "] [sec = " + wsSecurityEnabled
                    + "] [rm = " + wsRMEnabled + ((endpoint != null) ? (
                    "] [ mtom = " + endpoint.isUseMTOM() + "] [ swa = " + endpoint.isUseSwa() + "] [ format = " + endpoint.getFormat() +
                            "] [ force soap11=" + endpoint.isForceSOAP11() + "] [ force soap12=" + endpoint.isForceSOAP12() +
                            "] [ pox=" + endpoint.isForcePOX() + "] [get=" + endpoint.isForceGET() + "] [encoding=" + endpoint.getCharSetEncoding()) : "")
                    + "] [ to " + axisOutMsgCtx.getTo() + "]"});
        }

        try {
        	// The AxisMessage set above must exist first, because rampart is engaged or disengaged
        	// on it. A failure inside stops the send.
        	applyOutboundPolicy(originalInMsgCtx, axisOutMsgCtx);
        	// The inbound context is attached just before execution, so handlers that run during
        	// execute can reach it.
        	axisOutMsgCtx.setProperty("InboundMessageContext", originalInMsgCtx);
        	// Passing true marks the exchange as complete for this client call.
        	mepClient.execute(true);
        } catch (AxisFault e) {
        	// Copies the failed call's outcome back to the inbound context and analytics, then
        	// rethrows the same fault.
        	ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        	EndpointReference epr = axisOutMsgCtx.getTo();
        	
        	if (sie != null && epr != null) {
        		sie.setNativeURL(epr.getAddress());
        	}
        	
        	// Prepare the response to send to the client
        	if (axisOutMsgCtx.isDoingREST()) {
        		// If the status code of the response is success, change the status code to 500.
        		int statusCode = 500;
        		// REST starts from 500 and uses the outbound status only when it is an Integer.
        		Object statusCodeObj = axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        		if (statusCodeObj instanceof Integer) {
        			statusCode = (Integer)statusCodeObj;
        		}
        		// Only a 2xx status on a non-fault message is turned into 500 "Internal Server
        		// Error"; for example, 200 becomes 500. Other codes, such as 404, are not copied
        		// in this branch.
        		if (statusCode >= 200 && statusCode < 300) {
        			if (!axisOutMsgCtx.isFault()) {
	        			// An earlier failure reason is never overwritten.
	        			if (originalInMsgCtx.getFailureReason() == null) {
	        				originalInMsgCtx.setFailureReason(e);
	        			}
	        			originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
	        			originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, "Internal Server Error");
        			}
        		}
        	} else {
        		// For SOAP sends, the backend status code and message are copied unchanged, null
        		// included.
        		Object rspCode = axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, rspCode);
        		originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        		
        		// Unless the extended property retainResponseStatus is "true", a backend 401 under
        		// outbound auth mode NEW or DELEGATE_INCOMING is reported as 500. Other auth modes
        		// keep 401.
        		String retainResponseStatus = (String)BaseUtils.getConfigurationPropertyValue("extended", "retainResponseStatus");
				if (!Boolean.parseBoolean(retainResponseStatus)) {
					if (rspCode instanceof Integer) {
						
        				Object outboundAuthMode = axisOutMsgCtx.getProperty("OUTBOUND_AUTH_MODE");
						int statusCode = (Integer)rspCode;
						if (statusCode == 401 && outboundAuthMode != null) {
							AuthMode authmode = (AuthMode)outboundAuthMode;
			        		switch (authmode) {
			        		case NEW :
			        		case DELEGATE_INCOMING :
			    				statusCode = 500;
			    				originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, statusCode);
			        			// The status message is taken from the standard HTTP reason text
			        			// for 500.
			        			originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, HttpStatus.getStatusText(statusCode));
			        			break;
			        		default:
			        			break;
			        		}
						}
					}
				}
        	}
        	
        	// The client's Accept header decides the content type of the error response.
        	String acceptHeader = inTransportHeaders.get("Accept");
        	originalInMsgCtx.setProperty("pg.error.content.type", acceptHeader);
        	originalInMsgCtx.setProperty("pg.isAccept.added", axisOutMsgCtx.getProperty("pg.isAccept.added"));
        	
        	originalInMsgCtx.setProperty(TRANSPORT_HEADERS, axisOutMsgCtx.getProperty(TRANSPORT_HEADERS));
        	originalInMsgCtx.setProperty("pg.routing.done", axisOutMsgCtx.getProperty("pg.routing.done"));
        	// The response headers are put into a new HashMap so later changes to the outbound map
        	// do not reach this property.
        	synapseOutMessageContext.setProperty("RESPONSE_TRANSPORT_HEADERS", new HashMap<String, String>((Map<String, String>)axisOutMsgCtx.getProperty(TRANSPORT_HEADERS)));
        	// Assign inputEnvelope in the case of faults to original message context
        	synapseOutMessageContext.setProperty("inputEnvelope", axisOutMsgCtx.getProperty("inputEnvelope"));
        	originalInMsgCtx.setProperty("native.service.error", axisOutMsgCtx.getProperty("native.service.error"));
        	
			// The error response is gzipped only when the client's Accept-Encoding mentions gzip,
			// ignoring case.
			String acceptEncodingHeader = RuntimeHttpUtils.getHeaderIgnoreCase(inTransportHeaders, HTTPConstants.HEADER_ACCEPT_ENCODING);
			if (acceptEncodingHeader != null && acceptEncodingHeader.toLowerCase().contains(HTTPConstants.COMPRESSION_GZIP)){
					originalInMsgCtx.getOptions().setProperty("gzipResponse", true);
			}
			
        	// A JSON body produced on the outbound side is passed back only when present.
        	String property = (String) axisOutMsgCtx.getProperty("jsonString");
            if (property != null) {
            	originalInMsgCtx.setProperty("jsonString", property);
            }
            
            RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) axisOutMsgCtx.getProperty("pg.restToSOAPConvertor");
    		// Only set when a REST-to-SOAP conversion ran at the start of send.
    		if (convertor != null) {
    			convertor.handleFault();
    		}
    		
    		// The outbound content type is stored as both ContentType and messageType, so the
    		// response is formatted in that type.
    		String responseContentType = (String) axisOutMsgCtx.getProperty("ContentType");
    		originalInMsgCtx.setProperty("ContentType", responseContentType);
    		originalInMsgCtx.setProperty("messageType", responseContentType);
			// The analytics event records the status as text; a missing code becomes "null"
			// through String.valueOf.
			if (sie != null) {
				sie.setResponseCode(String.valueOf(axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)));
				BaseAnalyticsManager.updateExternalCallData(sie);

			}
        	throw e;
        } finally {
            // Clears the outbound service's policy subject after both success and failure, so
            // policies attached for this call are dropped.
            AxisService axisService = axisOutMsgCtx.getAxisService();
            if ((axisOutMsgCtx != null) && (axisService != null)) {
                axisService.getPolicySubject().clear();
            }
        }
        // Set the HTTP status code in the message, so that the axis2 sender can send the the status back to client.
        originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
        // The status message is copied alongside the code, null included.
        originalInMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, axisOutMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
        
    }
	
    private static String getResolvedEndpoint(String address,
	                                          MessageContext synCtx) {

        if (!address.contains("${")) {
            return address;
        }

        Variables variables = VariableFactory.createVariables(synCtx);
        return variables.getValue(address);
    }
	
	/**
	 * Adjusts the outbound context for REST 2.0 services: copies the operationMode parameter,
	 * unwraps or validates cached content, and caches outgoing JSON. It returns at once when the
	 * inbound service has no pg:isREST20 parameter; any non-null value counts.
	 */
	private static void updateParametersAndEnv(org.apache.axis2.context.MessageContext originalInMsgCtx, 
			                                       org.apache.axis2.context.MessageContext axisOutMsgCtx) throws AxisFault {
		Parameter operationModeParam = originalInMsgCtx.getParameter("operationMode");
		AxisService axisService = axisOutMsgCtx.getAxisService();
		AxisService inAxisService = originalInMsgCtx.getAxisService();
		
		/*
		 * This logic only applies to REST 2.0 services.
		 */
		Object rest20ParamValue = inAxisService.getParameterValue("pg:isREST20");
		
		if (rest20ParamValue == null) {
			return;
		}
		
		// The inbound operationMode parameter is added to the outbound service only when both
		// exist.
		if (axisService != null && operationModeParam != null) {
			axisService.addParameter(operationModeParam);
		}
	
		/* If the content is cached, unwrap it for the outgoing message when the outgoing content type
		 * is not JSON, or when a POST/PUT is routed as a GET/DELETE.
		 */
		
		if(RESTUtil.isContentCached(originalInMsgCtx)) {
			String incomingHTTPMethod = (String) originalInMsgCtx.getProperty("HTTP_METHOD");
			String outgoingHTTPMethod = (String) axisOutMsgCtx.getProperty("HTTP_METHOD");
			String outgoingContentType = (String) axisOutMsgCtx.getProperty("ContentType");
			boolean shldUnwrapContent = false;
			// Any outgoing type other than the two JSON types forces unwrapping; for example,
			// "text/xml" unwraps and "application/json" does not.
			if(! "application/json".equalsIgnoreCase(outgoingContentType) && 
					! "application/json/badgerfish".equals(outgoingContentType)) {
				shldUnwrapContent = true;
			}
			// if the original was a post or a put and there is content, then the outbound content type 
			// does not matter, we need to make sure we unwrap the content
			if (incomingHTTPMethod != null && 
				("POST".equals(incomingHTTPMethod) || "PUT".equals(incomingHTTPMethod)) &&
				("GET".equals(outgoingHTTPMethod) || "DELETE".equals(outgoingHTTPMethod))) {
				shldUnwrapContent = true;
			}
			if (shldUnwrapContent) {
				// The unwrapped envelope from the cache replaces the outbound envelope.
				SOAPEnvelope envelope = RESTUtil.getUnWrappedFromCache(originalInMsgCtx);
				axisOutMsgCtx.setEnvelope(envelope);
			}
			// Validate the outgoing content when the incoming message type is JSON
			String messageType = (String) originalInMsgCtx.getProperty("messageType");
			// Falls back to ContentType when messageType is null or empty.
			if(messageType == null || messageType.isEmpty()) {
				messageType = (String) originalInMsgCtx.getProperty("ContentType");
			}
			// Validation happens only when the inbound type is one of the two JSON types.
			if("application/json".equals(messageType) || "application/json/badgerfish".equals(messageType)) {
				RESTUtil.validateContent(axisOutMsgCtx, messageType);
			}
		}
		String contentType = (String) axisOutMsgCtx.getProperty("ContentType");
		// Outbound JSON is cached only when nothing was cached yet, so content already cached is
		// not stored twice.
		if(("application/json".equals(contentType) || "application/json/badgerfish".equals(contentType)) && !RESTUtil.isContentCached(originalInMsgCtx)) {
			RESTUtil.putToCache(axisOutMsgCtx,true);
		}

	}
	
	/**
	 * Builds the outbound context as a partial clone of the inbound one. It shares the envelope,
	 * keeps the message ID only when the addressing marker is present, and carries over the
	 * transport headers, the whttp:location, the endpoint and the timeout.
	 */
	private static org.apache.axis2.context.MessageContext cloneForSend(org.apache.axis2.context.MessageContext ori) throws AxisFault {

        org.apache.axis2.context.MessageContext newMC = MessageHelper.clonePartially(ori);

        newMC.setEnvelope(ori.getEnvelope());
        Boolean isAddrAddedByESB =
                (Boolean) ori.getProperty("isAddressingHeadersAddedByESB");

        // Any non-null marker, even Boolean.FALSE, keeps the original message ID; only a missing
        // property leaves the clone's new ID.
        if (isAddrAddedByESB == null) {
           logger.traceString(() -> "No addressing headers included by ESB service. Using the new message ID," +
                   newMC.getMessageID());
        } else {
        	logger.traceString(() -> "Addressing headers included by ESB service. Using original message ID:" +
        			ori.getMessageID());
        	newMC.setMessageID(ori.getMessageID());
        }

        // copy the transport headers of the original message
        newMC.setProperty(TRANSPORT_HEADERS,ori.getProperty(TRANSPORT_HEADERS));
        Object object = newMC.getProperty(TRANSPORT_HEADERS);
        
        /*
    	 * Merge the stored response transport headers into the transport headers
    	 */
        if(object instanceof CommonsTransportHeaders) {
            CommonsTransportHeaders commonsTransportHeaders = (CommonsTransportHeaders) object;
            HashMap<String, String> responseTransportHeadersMap = (HashMap<String, String>) commonsTransportHeaders
                    .get("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
            if(responseTransportHeadersMap != null && !responseTransportHeadersMap.isEmpty()){
            	for (Map.Entry<String, String> entry : responseTransportHeadersMap.entrySet()) {
            		commonsTransportHeaders.put(entry.getKey(), entry.getValue());
            	}
            }
        }
        
        AxisBindingOperation axisBinOp = (AxisBindingOperation)ori.getProperty("AxisBindingOperation");
        if(axisBinOp != null) {
	        // The binding operation's HTTP location is later read by the updateEndpointsForREST
	        // methods to build the backend path.
	        String httpLoc = (String)axisBinOp.getProperty("whttp:location");
	        newMC.setProperty("whttp:location",httpLoc);
        }

        newMC.setIncomingTransportName(ori.getIncomingTransportName());
        Object endpoint = ori.getProperty("endpoint");
        newMC.setProperty("endpoint", endpoint);
        
        /* Carry over the timeout of the original message context */
        newMC.getOptions().setTimeOutInMilliSeconds(ori.getOptions().getTimeOutInMilliSeconds());

        return newMC;
    }
	
	/**
	 * Returns a Neethi policy only when the registry entry under propertyKey is an OMElement.
	 * Otherwise handleException throws, so the return null is never reached.
	 */
	private static Policy getPolicy(MessageContext synCtx, String propertyKey) {

        Object property = synCtx.getEntry(propertyKey);
        if (property instanceof OMElement) {
            return PolicyEngine.getPolicy((OMElement) property);
        }

        org.apache.axis2.context.MessageContext svcMsgCtx = ((PGAxis2MessageContext) synCtx)
                .getAxis2MessageContext();
        handleException("0104.0020", propertyKey, svcMsgCtx);
        return null;
    }
	
	/**
	 * Logs the key with the message and the inbound service name, then always throws a
	 * PGException; it never returns normally.
	 */
	protected static void handleException(String key, String msg, org.apache.axis2.context.MessageContext mc){
		String proxyName =VersioningUtils.getServiceName(mc.getAxisService());
		logger.error(key, new Object[] {msg, proxyName});
		throw new PGException(PGAxis2FlexibleMEPClient.class, key, msg);
	}
	
    /**
     * Rewrites outMsgCtx's To address from the endpoint address and the inbound request URL.
     * Nothing happens when the inbound context has no To address. The ${sys:dyn-Endpoint} alias is
     * replaced by the pg.dynamicURL property, before or after the resource-path handling depending
     * on which alias comes first.
     */
    protected static void updateEndpoint(String address, org.apache.axis2.context.MessageContext inMsgCtx, 
    		                             org.apache.axis2.context.MessageContext outMsgCtx) {
       
    	if (logger.isDebugEnabled()) {
    		logger.debugString("Updating endpoint," + address);
    	}

    	EndpointReference reqEpr = inMsgCtx.getTo();
    	
    	if (reqEpr != null) {
    		String reqUrl = reqEpr.getAddress();

    		if (logger.isDebugEnabled()) {
    			logger.debugString("Request URL:" + reqUrl);
    		}

    		/*
			 * If dyn-Endpoint and rest-resource-path aliases exist, check the order of these aliases.
			 * If the dyn-Endpoint alias comes before the rest-resource-path alias, it is replaced here.
			 */
    		int dynamicRouteAliasIndex = address.indexOf("${sys:dyn-Endpoint}");
    		int tokenIndex = address.indexOf("${sys:resource_path}");
			if (dynamicRouteAliasIndex != -1 && (tokenIndex == -1 || (dynamicRouteAliasIndex < tokenIndex))) {
			
				if (tokenIndex == -1) {
					logger.traceString("Dynamic Routing alias exists, rest-resource-path alias doesn't exist. Replacing dynamic routing url before entering rest flow.");
				} else {
					logger.traceString("Both dynamic-routing alias and rest-resource-path alias exist, and dynamic-routing alias comes before rest-resource-path alias. Replacing dynamic routing url before entering rest flow.");
				}
				
				String url = (String) inMsgCtx.getProperty("pg.dynamicURL");
				String quotedRegex = Pattern.quote("${sys:dyn-Endpoint}");
				// Only the first occurrence is replaced; the quoting treats both the alias and the
				// URL as literal text.
				address = address.replaceFirst(quotedRegex, Matcher.quoteReplacement(url));
				outMsgCtx.setTo(new EndpointReference(address));
				// The index is looked up again because the replacement shifts positions. With no
				// resource-path alias left, whttp:location is removed so the SOAP/old REST path
				// makes no change.
				tokenIndex = address.indexOf("${sys:resource_path}");
				if (tokenIndex == -1) {
					outMsgCtx.removeProperty("whttp:location");
				}
			}
			
    		if (tokenIndex != -1) {
    			if(logger.isDebugEnabled()){
    				logger.debugString("Updating the endpoint for the new REST model.");
    			}
    			address = address.substring(0,tokenIndex);
    			outMsgCtx.setTo(new EndpointReference(address));
    			updateEndpointsForREST20(inMsgCtx, outMsgCtx, address, reqUrl);
    		} else {
    			if(logger.isDebugEnabled()){
    				logger.debugString("Updating the endpoint for SOAP/Old Rest model");
    			}
    			updateEndpointsForREST(inMsgCtx, outMsgCtx, address, reqUrl);
    			
    		}
    		
			/* Both dynamic-routing alias and rest-resource-path alias exist,
			 * but rest-resource-path alias comes first. So replace dynamic-urls now
			 */
			if (tokenIndex != -1 && dynamicRouteAliasIndex != -1 && dynamicRouteAliasIndex > tokenIndex) {
				
				logger.traceString("Both dynamic-routing alias and rest-resource-path alias exist, "
						+ "and dynamic-routing alias comes after rest-resource-path alias. "
						+ "Replacing dynamic routing url in message-context after entire url is already built.");
				
				String dynamicUrl = (String) inMsgCtx.getProperty("pg.dynamicURL");
				address = outMsgCtx.getTo().getAddress();
				String uri = new StringBuilder(address).append("/").append(dynamicUrl).toString();
				outMsgCtx.setTo(new EndpointReference(uri));
			}
    	}
    }

	/**
	 * Used for SOAP and the older REST model. It acts only when whttp:location is non-empty and
	 * contains no '{' template. The request prefix is ctxPath/serviceName/operationName, and the
	 * match is treated as exact.
	 */
	private static void updateEndpointsForREST(org.apache.axis2.context.MessageContext inMsgCtx, 
			                                   org.apache.axis2.context.MessageContext outMsgCtx, 
			                                   String address, String reqUrl) {
		String httpLoc = (String)outMsgCtx.getProperty("whttp:location");

		if(StringUtils.isNotEmpty(httpLoc) && httpLoc.indexOf('{') == -1){
			String ctxPath = inMsgCtx.getConfigurationContext().getServiceContextPath();
			String svcName = VersioningUtils.getServiceName(inMsgCtx.getAxisService());
			String opName = inMsgCtx.getAxisOperation().getName().getLocalPart();
			String urlPath = new StringBuilder(ctxPath).append("/").append(svcName).append("/").append(opName).toString();
			logger.debugString("The original request URL path upto operation:" + urlPath);
			updateEndpoint(outMsgCtx, inMsgCtx, address, reqUrl, urlPath, true);
			// The location is removed once applied, so it has no further effect on the send.
			outMsgCtx.removeProperty("whttp:location");
		} else {
			logger.debugString("HTTP location attribute not present or contains only templates. "
					+ "Endpoint not updated. [Location:" + httpLoc + "]");
		}

	}
	
	private static void updateEndpoint(org.apache.axis2.context.MessageContext outMsgCtx,
			org.apache.axis2.context.MessageContext inMsgCtx,
			String address, String reqUrl, String urlPath, boolean isExactMatch) {

		// A request URL equal to urlPath, ignoring case, leaves the address unchanged.
		if (!urlPath.equalsIgnoreCase(reqUrl)) {
			int startIdx = reqUrl.indexOf(urlPath);

			if (startIdx >= 0) {
				int endIdx = reqUrl.indexOf('?');
				// Without a query string, an inexact GET-to-GET match sets whttp:ignoreUncited.
				if (endIdx == -1) {
					endIdx = reqUrl.length();
					String inMethod = (String) inMsgCtx.getProperty("HTTP_METHOD_OBJECT");
					String outMethod = (String) outMsgCtx.getProperty("HTTP_METHOD_OBJECT");
					if (!isExactMatch) {
						if("GET".equals(inMethod) && "GET".equals(outMethod)){
							outMsgCtx.setProperty("whttp:ignoreUncited", "true");
						}
					}
				}

				// Skips urlPath and the slash after it. If nothing remains before '?' or the end,
				// the address is not touched.
				startIdx = startIdx + urlPath.length() + 1;

				if (startIdx < endIdx) {
					String uncitedPath = reqUrl.substring(startIdx, endIdx);
					logger.debugString("Calculated uncited path:" + uncitedPath);
					try {
						if (!address.endsWith("/")) {
						    address = address + '/';
						}

						URI addrUri = new URI(address);
						// Characters outside the listed set are percent-encoded before resolving.
						// Either exception is logged as a warning and the previous To is kept.
						uncitedPath = URIEncoderDecoder.quoteIllegal(uncitedPath, "-._~!$&()*+,;=:@?/%");
						addrUri = addrUri.resolve(uncitedPath);
						logger.debugString(new StringBuilder().append("Endpoint URL update complete. URL: ")
								.append(addrUri).toString());
						outMsgCtx.setTo(new EndpointReference(addrUri.toString()));
					} catch (URISyntaxException e) {
						logger.warn("0104.0021", new Object[] {e});
					} catch (UnsupportedEncodingException e) {
						logger.warn("0104.0021", new Object[] {e});
					}
				}
			}
		}
	}
	
	/**
	 * Used for REST 2.0 addresses after the resource-path alias has been cut off. It builds the
	 * prefix ctxPath/[invokeURL/]displayName[/displayVersion] and hands it to the uncited-path
	 * logic. The exact-match flag comes from pg:exactOperationFound and defaults to true.
	 */
	private static void updateEndpointsForREST20(org.apache.axis2.context.MessageContext inMsgCtx,
			                                     org.apache.axis2.context.MessageContext outMsgCtx,
			                                     String address, String reqUrl) {
		String contentType = (String)outMsgCtx.getProperty("ContentType");
		String httpLoc = (String)outMsgCtx.getProperty("whttp:location");
		boolean isExactMatch = true;

		Object exactMatchProp = inMsgCtx.getProperty("pg:exactOperationFound");
		if (exactMatchProp != null) {
			isExactMatch = (boolean)exactMatchProp;
		}


		boolean isApplicationURLEncoded = "application/x-www-form-urlencoded".equals(contentType);

		/*
		 * If exact match is not found, then we might need to change the endpoint URL dynamically.
		 * So ignore the content type, if application is URL encoded as content can be transformed
		 * to query parameters.  
		 */

		boolean needToAppend = isApplicationURLEncoded && !isExactMatch;

		// Skipped only when the location holds a '{' template, the body is form-urlencoded and the
		// operation matched exactly; any other non-empty location is applied.
		if(StringUtils.isNotEmpty(httpLoc) && (httpLoc.indexOf('{') == -1 || !isApplicationURLEncoded || needToAppend)){

			String ctxPath = inMsgCtx.getConfigurationContext().getServiceContextPath();
			AxisService axisService = inMsgCtx.getAxisService();
			StringBuilder urlPathBuilder = new StringBuilder(ctxPath).append("/");

			String svcName = (String) axisService.getParameterValue("pg.vs.displayName");
			String invokeURL = (String) axisService.getParameterValue("pg.vs.url");
			String displayVersion =  (String) axisService.getParameterValue("pg.vs.displayVersion");

			if(invokeURL != null){
				urlPathBuilder.append(invokeURL).append("/");
			}

			// when versioning info is not included in the url we can not put the display version
			urlPathBuilder.append(svcName);
			
			// The version is added only when the runtime URL carries it. For example, ctxPath
			// "/ctx", name "orders" and version "v1" give "/ctx/orders/v1".
			if (VersioningUtils.isVersioningInfoIncludedAtRuntime(inMsgCtx)) {
				urlPathBuilder.append("/").append(displayVersion);
			}
			
			String urlPath = urlPathBuilder.toString();
			logger.debugString("The original request URL path upto operation: " + urlPath);
			
			updateEndpoint(outMsgCtx, inMsgCtx, address, reqUrl, urlPath, isExactMatch);
			outMsgCtx.removeProperty("whttp:location");
		} else {
			logger.debugString("HTTP location attribute not present or contains only templates. "
					+ "Endpoint not updated. [Location:" + httpLoc + "]");
		}

	}

	/**
	 * For REST sends only: disables the SOAP action option, clears the explicit SOAP 1.1 flag and
	 * removes the SOAPAction header. Because the header map is shared with the inbound context,
	 * the header is removed there too.
	 */
	protected static void updateSoapAction(org.apache.axis2.context.MessageContext ctx) {
		if (ctx != null && ctx.isDoingREST()) {
			if (logger.isDebugEnabled()) {
				// The service name is used only for this log line, so any lookup error falls back
				// to an empty name.
				String proxyName;
				try {
					proxyName = VersioningUtils.getServiceNameWithVersion(ctx.getAxisService());
				} catch (Exception ex) {
					proxyName = "";
				}
				logger.debugString(
						"Disabling SOAP action for outgoing request to REST endpoint of " + proxyName);
			}
			
			ctx.getOptions().setProperty(org.apache.axis2.Constants.Configuration.DISABLE_SOAP_ACTION, true);	
			ctx.setIsSOAP11Explicit(false);
			Map tMap = (Map) ctx.getProperty(TRANSPORT_HEADERS);
			if(tMap!=null) {
				tMap.remove(HTTPConstants.HEADER_SOAP_ACTION);
			}
		}
	}
	
	/**
	 * For REST sends only: rewrites the badgerfish JSON content type to plain "application/json";
	 * other types are left alone.
	 */
	private static void updateContentType(org.apache.axis2.context.MessageContext ctx) {
		if (ctx != null && ctx.isDoingREST()) {
			String contentType = (String) ctx.getProperty("ContentType");
			if ("application/json/badgerfish".equals(contentType)) {
				ctx.setProperty("ContentType", "application/json");
			}
		}
	}
	
	/**
	 * Only the string "true" in applyNativeServicePolicy engages the security module and copies
	 * the inbound security policies, callback handler and addressing settings. Otherwise the
	 * policy properties are set to null and the module is disengaged if engaged. Any failure is
	 * rethrown as IllegalStateException, which send's AxisFault handler does not catch.
	 */
	private static void applyOutboundPolicy(org.apache.axis2.context.MessageContext originalInMsgCtx, org.apache.axis2.context.MessageContext axisOutMsgCtx) {
		try {
			Object property = originalInMsgCtx.getProperty("applyNativeServicePolicy");
			if (property != null && property.equals("true")) {
				axisOutMsgCtx.getAxisMessage().engageModule(axisOutMsgCtx.getConfigurationContext().getAxisConfiguration().getModule(RAMPART));
				Object nativeServicePolicyProp = originalInMsgCtx.getProperty("rampartOutPolicy");
				if (nativeServicePolicyProp != null) {
					Policy nativeServicePolicy = (Policy) nativeServicePolicyProp;
					axisOutMsgCtx.setProperty("rampartOutPolicy", nativeServicePolicy);
				}	
				
				Object outboundRampartPolicyProp = originalInMsgCtx.getProperty("rampartPolicy");
				if (outboundRampartPolicyProp != null) {
					Policy outboundRampartPolicy = (Policy) outboundRampartPolicyProp;
					axisOutMsgCtx.setProperty("rampartPolicy", outboundRampartPolicy);
					// The same outbound policy is used for both the request and the response.
					axisOutMsgCtx.setProperty("rampartInPolicy", outboundRampartPolicy);
				}
				
				Object issuerPolicyProp = originalInMsgCtx.getProperty("rampartStsPolicy");
				if (issuerPolicyProp != null) {
					Policy issuerPolicy = (Policy) issuerPolicyProp;
					axisOutMsgCtx.setProperty("rampartStsPolicy", issuerPolicy);
				}
				
				// Use the final WS-Addressing namespace for the outgoing message
				axisOutMsgCtx.setProperty("WSAddressingVersion", "http://www.w3.org/2005/08/addressing");
				
				// Set the WSA:Action of inbound message to new outbound message only if WSA:Action inbound message is not null or empty.
				String wsaAction = originalInMsgCtx.getWSAAction();
				// An inbound WS-Addressing action is copied only when non-null and non-empty;
				// otherwise the outbound action stays as it was.
				if(wsaAction != null && !"".equals(wsaAction)) {
					axisOutMsgCtx.setWSAAction(wsaAction);
				}
				
				// Enable WS-Addressing for the outgoing message
				axisOutMsgCtx.setProperty("disableAddressingForOutMessages","false");
				axisOutMsgCtx.setProperty("ReplaceAddressingHeaders","true");
				
				Object property2 = originalInMsgCtx.getProperty("WSOutboundCallBackHandler");
				if (property2 != null) {
					// The inbound WS callback handler is exposed under passwordCallbackRef for the
					// outbound security processing.
					axisOutMsgCtx.setProperty("passwordCallbackRef", property2);
				}
				
			} else {
				axisOutMsgCtx.setProperty("rampartOutPolicy", null);
				axisOutMsgCtx.setProperty("rampartPolicy", null);
				axisOutMsgCtx.setProperty("rampartStsPolicy", null);
				
				AxisMessage axisMessage = axisOutMsgCtx.getAxisMessage();
				ConfigurationContext configurationContext = axisOutMsgCtx.getConfigurationContext();
				
				// The module is disengaged only when it is engaged and the configuration is
				// available, so a message without it is left untouched.
				if(axisMessage != null && axisMessage.isEngaged(RAMPART) && 
						configurationContext != null && configurationContext.getAxisConfiguration() != null){
					axisMessage.disengageModule(configurationContext.getAxisConfiguration().getModule(RAMPART));
				}
			}
		} catch(Exception e) {
			logger.debugString("Exception occurred while applying outbound policies");
			throw new IllegalStateException("Exception occurred while applying outbound policies", e);
		}
	}
}

/*
 * Runs one request/reply exchange with a native provider and turns the provider's raw reply into a
 * response message context that is pushed back through the Axis2 engine. executeImpl takes the
 * "Out" context registered through addMessageContext, settles the transports, registers the
 * Synapse callback under the message ID, and then either sends over a separate listener or hands
 * off to send. send first tries the service result cache, otherwise calls the provider
 * synchronously, copies request state onto a fresh response context, settles its content type and
 * builds the envelope with createSoapEnvelope before AxisEngine.receive. getBuilderType,
 * parseContentType and containsMultiparts decide which message builder reads the reply, and
 * _rtInterval times each provider round trip.
 */
package com.zallador.pg.axis2;

import com.zallador.mediator.api.MediatorRuntimeFacade;
import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.axis2.contenttype.model.JaxbContentType;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest2soap.RESTToSOAPConvertor;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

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
import org.apache.axis2.context.ServiceContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.ClientUtils;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.engine.Phase;
import org.apache.axis2.i18n.Messages;
import org.apache.axis2.json.JSONDataSource;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.TargetResolver;
import org.apache.commons.httpclient.Header;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;

/**
 * This class can be used to make soap requests at the operation level
 */
public class PGAxisOperationClient extends OperationClient {

	/**
	 * Logging resources bound to the core runtime facility; every log and localized message in
	 * this class is looked up through it by message key.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxisOperationClient.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	protected static final WmJournalLogger logger = LOG_RES.logger();
	/**
	 * Shared by all instances and used here only to read the correlation ID from a message
	 * context, so that log lines for one exchange can be matched.
	 */
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	/**
	 * Per-client timer that is started right before each AxisEngine.send and stopped in a finally
	 * block, so the logged elapsed time covers only the provider call, whether it succeeds or
	 * fails.
	 */
	protected DateRange _rtInterval = null;

	/**
	 * Fetched once from the "contentTypeHandler" bean when the client is built. containsMultiparts
	 * treats a null manager as "no multipart", so without the bean every content type is treated
	 * as single-part.
	 */
	CustomContentTypesManager customContentTypesMgr = null;

	/**
	 * Package-private, so clients are created only from this package; the content type manager is
	 * resolved here rather than on each call.
	 */
	PGAxisOperationClient(AxisOperation dynAxisOp, ServiceContext sc, Options options) {
		super(dynAxisOp, sc, options);
		_rtInterval = new DateRange(false);
		customContentTypesMgr = (CustomContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandler");
	}

	/**
	 * Binds the context to this client's service context and registers it with the shared
	 * operation context oc. send relies on this to place the response context in the same
	 * operation context as the request; because it copies the request's message ID first, no new
	 * ID is generated for it.
	 */
	public void addMessageContext(MessageContext mc) throws AxisFault {
		mc.setServiceContext(sc);
		// assign a message ID if none has been set yet
		if (mc.getMessageID() == null) {
			setMessageID(mc);
		}
		axisOp.registerOperationContext(mc, oc);
	}
	
	/**
	 * Returns true only when the AUTH_MODE property holds AuthMode.TRANSPARENT; a missing property
	 * or any other mode gives false. A property of another type fails the cast with a
	 * ClassCastException. send uses the result to decide whether a provider fault is rethrown at
	 * once.
	 */
	private boolean getMediatorInTransparentMode(MessageContext msgCtx){
		
        Object modeProp = msgCtx.getProperty("AUTH_MODE");
        AuthMode mode = (AuthMode) ((modeProp != null) ? modeProp : null);       
        boolean isTransparent=false;
        if (mode != null) {
            if (mode.equals(AuthMode.TRANSPARENT)) {
            		isTransparent=true;
            }
        }
     
        return isTransparent;
	}

	/**
	 * Looks up a message context in the operation context by its label, such as "Out" for the
	 * request.
	 */
	public MessageContext getMessageContext(String messageLabel) throws AxisFault {
		return oc.getMessageContext(messageLabel);
	}

	/**
	 * Replaces the callback field inherited from OperationClient.
	 */
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Drives one exchange: checks that it has not already completed, prepares the "Out" context
	 * and its transports, registers the callback under the message ID, then sends either over a
	 * separate listener or synchronously through send.
	 */
	public void executeImpl(boolean block) throws AxisFault {

		if (completed) {
			throw new AxisFault(Messages.getMessage("mepiscomplted"));
		}

		// The request must already have been registered under the "Out" label through
		// addMessageContext before execution.
		MessageContext outMsgCtx = oc.getMessageContext("Out");
		/*
		 * If the message context is null, there is an internal error, since the
		 * closure of the MEP might be done only inside the OperationClient
		 */
		if (outMsgCtx == null) {
			throw new AxisFault(Messages.getMessage("outmsgctxnull"));
		}
		ConfigurationContext cfgCtx = sc.getConfigurationContext();
		// Options are attached before the target resolver runs, so the resolver and the transport
		// inference below see them.
		outMsgCtx.setOptions(options);

		// Resolve any addressing related items here
		TargetResolver tr = cfgCtx.getAxisConfiguration().getTargetResolverChain();
		if (tr != null) {
			tr.resolveTarget(outMsgCtx);
		}

		// An explicit transport in the options wins. Otherwise one is inferred from the
		// destination EPR, with the options' To address preferred over the context's own To.
		TransportOutDescription transportOut = options.getTransportOut();
		if (transportOut == null) {
			EndpointReference toEPR;
			if (options.getTo() != null) {
				toEPR = options.getTo();
			} else {
				toEPR = outMsgCtx.getTo();
			}
			transportOut = ClientUtils.inferOutTransport(cfgCtx.getAxisConfiguration(), toEPR, outMsgCtx);
		}

		outMsgCtx.setTransportOut(transportOut);

		// If neither the options nor the context has an incoming transport, one is inferred. If
		// only the options carry one, it is copied. A transport already set on the context is left
		// alone.
		if ((options.getTransportIn() == null) && (outMsgCtx.getTransportIn() == null)) {
			outMsgCtx.setTransportIn(ClientUtils.inferInTransport(cfgCtx.getAxisConfiguration(), options, outMsgCtx));
		} else if (outMsgCtx.getTransportIn() == null) {
			outMsgCtx.setTransportIn(options.getTransportIn());
		}

		addReferenceParameters(outMsgCtx);

		// In separate-listener mode the reply arrives later at a listener, so the callback is
		// registered by message ID, ReplyTo is pointed at the listener's EPR, and the operation
		// context is registered under the message ID so the reply can be matched to it.
		if (options.isUseSeparateListener()) {
			options.setTransportIn(outMsgCtx.getConfigurationContext().getAxisConfiguration()
					.getTransportIn("http"));

			// The message receiver must be a SynapseCallbackReceiver and axisCallback an
			// AsyncCallback whose Synapse out context is an Axis2MessageContext; otherwise these
			// casts throw ClassCastException. IGNORE_SC_ACCEPTED is set on the Synapse request's
			// Axis2 context, not on outMsgCtx.
			SynapseCallbackReceiver callbackReceiver = (SynapseCallbackReceiver) axisOp.getMessageReceiver();
			((Axis2MessageContext) ((AsyncCallback) axisCallback).getSynapseOutMsgCtx()).getAxis2MessageContext()
					.setProperty("IGNORE_SC_ACCEPTED", "true");
			callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);

			String serviceName = VersioningUtils.getServiceName(sc.getAxisService());
			EndpointReference replyToFromTransport = outMsgCtx.getConfigurationContext().getListenerManager()
					.getEPRforService(serviceName, axisOp.getName().getLocalPart(),
							outMsgCtx.getTransportOut().getName());
			// An existing ReplyTo keeps its other fields and only has its address swapped for the
			// listener's address.
			if (outMsgCtx.getReplyTo() == null) {
				outMsgCtx.setReplyTo(replyToFromTransport);
			} else {
				outMsgCtx.getReplyTo().setAddress(replyToFromTransport.getAddress());
			}

			outMsgCtx.getConfigurationContext().registerOperationContext(outMsgCtx.getMessageID(),
					oc);
			// The fault is rethrown unchanged; the finally block still stops the timer and logs
			// the elapsed time in both outcomes.
			try {
				_rtInterval.start();
				if (logger.isDebugEnabled()) {
					logger.debug("0050.0683", pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx));
				}
			
				AxisEngine.send(outMsgCtx);
			} catch (AxisFault axisFault) {
				throw axisFault;
			} finally {
				_rtInterval.stop();
				if (logger.isDebugEnabled()) {
					logger.debug("0050.0684", pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx));
					logger.debug("0050.0674", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(outMsgCtx),_rtInterval.getElapsedTime(),"."});
				}
			}
			// Runs only after a successful send and clears the action on the shared options
			// object, so later uses of these options see an empty action.
			options.setAction("");
		} else {
			// The callback is registered before send because the response context that send builds
			// carries the same message ID, which is the key the callback is stored under.
			SynapseCallbackReceiver callbackReceiver = (SynapseCallbackReceiver) axisOp.getMessageReceiver();
			
			callbackReceiver.addCallback(outMsgCtx.getMessageID(), axisCallback);

			send(outMsgCtx);
		}
	}

	/**
	 * Sends the request and builds its response. A response context is created and registered
	 * first; a cache hit then ends the call without contacting the provider. Otherwise the
	 * provider is called, the reply's stream, headers and status are moved onto the response
	 * context, an envelope is built and received, and any provider fault that was held back is
	 * thrown last.
	 */
	private void send(MessageContext msgctx) throws AxisFault {
		// The response copies the correlation ID, the message ID, the RelatesTo value and the SOAP
		// 1.1 flag from the request before it is registered, so addMessageContext keeps this ID
		// instead of assigning a new one.
		MessageContext responseMessageContext = new MessageContext();
		responseMessageContext.setProperty("MedCorrelationID",
				pgUgen.getCorrelationIDFromMsgCntx(msgctx));
		responseMessageContext.setMessageID(msgctx.getMessageID());
		responseMessageContext.setProperty("synapse.RelatesToForPox",
				msgctx.getMessageID());
		responseMessageContext.setOptions(options);
		responseMessageContext.setIsSOAP11Explicit(msgctx.isSOAP11());
		addMessageContext(responseMessageContext);
		
		// Outside transparent mode, a send failure is held here rather than thrown. An error reply
		// can then still be built and received, and the fault is thrown at the end of the method.
		AxisFault providerFault = null;
		
		// Before sending to the provider, check whether a cached response
		// exists for this call. First check whether the call is cacheable.
		Object cacheLookupKey = msgctx.getProperty("pg.service.result.cache.key");
		// Only requests that carry a cache key are looked up. A hit returns true and skips the
		// provider entirely; a miss returns false and falls through to the live send, with the
		// response context already registered.
		if (cacheLookupKey != null) {
			if (populateResponseFromCache(msgctx, responseMessageContext, cacheLookupKey)) {
				// Cache was found and populated, then all is done
				return;
			}
		}

		try {
			_rtInterval.start();
			if (logger.isDebugEnabled()) {
				logger.debug("0050.0683", pgUgen.getCorrelationIDFromMsgCntx(msgctx));
			}
			AxisEngine.send(msgctx);
		} catch (AxisFault axisFault) {
			providerFault = axisFault;
			// In transparent mode the fault is rethrown at once; no response is built, but the
			// finally block below still stops the timer.
			if(getMediatorInTransparentMode(msgctx)){
				throw axisFault;
			}
		} finally {
			_rtInterval.stop();
			if (logger.isDebugEnabled()) {
				logger.debug("0050.0674", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgctx), _rtInterval.getElapsedTime(),""});	
				logger.debug("0050.0684",
						pgUgen.getCorrelationIDFromMsgCntx(msgctx));
				
			}
		}

		// The reply stream is read from the request's TRANSPORT_IN property. When it is absent, no
		// response is built and only a fault held from the send, if any, is thrown.
		if (msgctx.getProperty(MessageContext.TRANSPORT_IN) != null) {

	    	// A converter on the request marks a REST-to-SOAP conversion. It rewrites the response
	    	// first, stops the REST flag from being copied below, and changes how the content type
	    	// and the envelope are chosen.
	    	RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) msgctx.getProperty("pg.restToSOAPConvertor");
	    	boolean isTransformationSuggested = (convertor != null); 
			if(isTransformationSuggested){
	    		convertor.convertToREST(responseMessageContext);
	    	}

			String incomingTransportName = msgctx.getIncomingTransportName();
			Object endpoint = msgctx.getProperty("endpoint");
			responseMessageContext.setIncomingTransportName(incomingTransportName);
			responseMessageContext.setProperty("endpoint", endpoint);
			// The HTTP method object and the inbound context are carried over so that later stages
			// working on the response can reach the original exchange.
			responseMessageContext.setProperty("HTTP_METHOD_OBJECT",
					msgctx.getProperty("HTTP_METHOD_OBJECT"));
			responseMessageContext.setProperty("InboundMessageContext",
					msgctx.getProperty("InboundMessageContext"));
			// the answer is checked against the native service's policy with the RampartConfig (keystore) that
			// secured the request: Rampart reads them on an incoming message as rampartInPolicy and rampartPolicy
			responseMessageContext.setProperty("rampartPolicy", msgctx.getProperty("rampartPolicy"));
			responseMessageContext.setProperty("rampartInPolicy", msgctx.getProperty("rampartOutPolicy"));

			// The response is attached to the request's operation context and uses that
			// operation's "In" message, so it is dispatched as the reply of the same operation.
			responseMessageContext.setOperationContext(msgctx.getOperationContext());
			responseMessageContext.setAxisMessage(msgctx.getOperationContext().getAxisOperation()
					.getMessage("In"));
			responseMessageContext.setAxisService(msgctx.getAxisService());
			// The response is marked server-side and flagged as a Synapse response, so it flows as
			// an inbound answer rather than as a new request.
			responseMessageContext.setServerSide(true);

			responseMessageContext.setProperty("TRANSPORT_OUT",
					msgctx.getProperty("TRANSPORT_OUT"));
			responseMessageContext.setProperty("OutTransportInfo",
					msgctx.getProperty("OutTransportInfo"));
			responseMessageContext.setProperty("synapse.isresponse",
					Boolean.TRUE);
			responseMessageContext.setTransportIn(msgctx.getTransportIn());
			responseMessageContext.setTransportOut(msgctx.getTransportOut());

			if(!isTransformationSuggested){
				responseMessageContext.setDoingREST(msgctx.isDoingREST());
			}

			responseMessageContext.setProperty(MessageContext.TRANSPORT_IN,
					msgctx.getProperty(MessageContext.TRANSPORT_IN));
			responseMessageContext.setTransportIn(msgctx.getTransportIn());
			responseMessageContext.setTransportOut(msgctx.getTransportOut());
			// The response carries no SOAP action of its own.
			responseMessageContext.setSoapAction("");
			// The reply's transport headers and HTTP status live on the request context after the
			// send; copying them lets getResponseStatusCode and createDocumentElement read them
			// from the response context.
			responseMessageContext.setProperty(MessageContext.TRANSPORT_HEADERS,
					msgctx.getProperty(MessageContext.TRANSPORT_HEADERS));
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
					msgctx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					msgctx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
			/*
			 * Propagate context variable values to the response.
			 */
			ContextVariableManager.inst().copyContextVariables(new MessageContextUtils.ContextWrapper(msgctx),
					new MessageContextUtils.ContextWrapper(responseMessageContext));

			// messageType.finder is the property that getConnectorBuilderType checks for a
			// MessageTypeFinder.
			responseMessageContext.setProperty("client.details", msgctx.getProperty("client.details"));
			
			responseMessageContext.setProperty("messageType.finder",
					msgctx.getProperty("messageType.finder"));

			// Only a response without an envelope is built and received here. If an envelope is
			// already present, the response is neither rebuilt nor passed to AxisEngine.receive in
			// this method.
			if (responseMessageContext.getEnvelope() == null) {

				String contentType = (String) responseMessageContext.getProperty("ContentType");
				
				if (logger.isDebugEnabled()) {
					logger.debug("0050.0401", new Object[] {
							pgUgen.getCorrelationIDFromMsgCntx(msgctx), contentType });
				}

				// When the response has no content type, the request's content type is used and a
				// warning is logged. A form-encoded request type becomes application/xml, because
				// a form body is not a reply format.
				if (StringUtils.isEmpty(contentType)) {
					contentType = (String) msgctx.getProperty("ContentType");
					logger.warn("0050.0404", new Object[] { 
						pgUgen.getCorrelationIDFromMsgCntx(msgctx), contentType });
					// a form-encoded content type falls back to XML
					if(contentType != null && contentType.contains("application/x-www-form-urlencoded")){
						contentType = "application/xml";
					}
				}

				// The BUILDER_TYPE context variable may override the provider's content type.
				// pg.use.native.contentType defaults to "true" when the property is absent or no
				// configuration is loaded.
				Serializable serMsgType = MediatorRuntimeFacade.getContextVariableValue(
						MediatorContextVariableType.BUILDER_TYPE.toQName(), responseMessageContext);
				String useNativeServiceContentType = "true";
				if(PGPropertyPlaceholderConfigurer.getAllProperties() != null){
					useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getAllProperties().getProperty("pg.use.native.contentType", "true");
				}
				// Without a builder-type variable, a REST reply without conversion is always read
				// as application/xml, whatever type the provider declared.
				if(serMsgType == null){
					if (responseMessageContext.isDoingREST()) {
						if(!isTransformationSuggested){
							contentType = "application/xml";
						}
					}
				} else {
					String responseContentType = (String) responseMessageContext.getProperty("ContentType");
					
					if(responseContentType == null || (useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType))) {
					
						String parsedContentType = parseContentType(contentType);
						if(parsedContentType == null || !serMsgType.toString().contains(parsedContentType)){
							if(!serMsgType.toString().contains("*/*")){
								contentType = serMsgType.toString();
							}
						}
					}
				}

				// Parameters are stripped except for content types that the custom manager marks
				// as multipart, which keep theirs (such as a boundary). Example: "text/xml;
				// charset=UTF-8" becomes "text/xml".
				if(!containsMultiparts(contentType)){
					contentType = parseContentType(contentType);
				}
				// A missing or non-Integer status is treated as 500.
				int statusCode = getResponseStatusCode(responseMessageContext);
				
				if (logger.isDebugEnabled()) {
					String responseMessage = (String) responseMessageContext
							.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
					logger.debug("0050.0682", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgctx), statusCode, responseMessage });
				}

				// Statuses below 199 or above 300, such as 404 or 500, take this branch; 200 does
				// not. The request's ContentType is overwritten here with the type the error reply
				// should be reported under.
				if ((statusCode < 199) || (statusCode > 300)) {
					String acceptContentType = null;
					String responseContentType = (String) responseMessageContext.getProperty("ContentType");
					if(useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType))  {
						if (serMsgType != null) {
							acceptContentType = serMsgType.toString();
						}
						
						if (acceptContentType != null && responseContentType!= null){
							if (!acceptContentType.contains(responseContentType)){
								if (!acceptContentType.equals("*/*")){
									
									if(!containsMultiparts(responseContentType)){
										responseContentType = parseContentType(acceptContentType);
									}
								}		
							}
						}
					}
					msgctx.setProperty("ContentType", responseContentType);
				}
				if (logger.isDebugEnabled()) {
					logger.debug("0050.0403", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(msgctx), contentType });
				}
				// The chosen type is stored as both ContentType and messageType;
				// createSoapEnvelope reads ContentType back to pick charset and builder.
				responseMessageContext.setProperty("ContentType", contentType);
				responseMessageContext.setProperty("messageType", contentType);

				SOAPEnvelope resenvelope = createSoapEnvelope(msgctx, responseMessageContext, isTransformationSuggested);
				
				// For an error status, any jsonString the builder left on the response is also
				// copied to the request context.
				Object jsonString = responseMessageContext.getProperty("jsonString");
				if ((statusCode < 199) || (statusCode > 300)) {
					if (jsonString != null) {
						msgctx.setProperty("jsonString", jsonString);
					}
				}
				// A null envelope ends the exchange with a fault instead of an empty receive.
				if (resenvelope == null) {
					throw new AxisFault(Messages.getMessage("blockingInvocationExpectsResponse"));
				} else {
					responseMessageContext.setEnvelope(resenvelope);
					try {
						AxisEngine.receive(responseMessageContext);
					} catch (AxisFault refused) {
						// an answer refused on its way in (Rampart) never reaches the callback receiver, which releases the connection
						responseMessageContext.getTransportOut().getSender().cleanup(responseMessageContext);
						throw refused;
					}

					// A ReplyTo set while the response was received becomes the service context's
					// target EPR.
					if(responseMessageContext.getReplyTo() != null) {
						sc.setTargetEPR(responseMessageContext.getReplyTo());
					}
				}
			}
		}

		// A provider fault held from the send is thrown only after any error response has been
		// built and received, so the caller gets the fault even when an error envelope was
		// delivered.
		if (providerFault != null) {
			throw providerFault;
		}
	}
	
	/**
	 * Serves a reply from the result cache. On a hit it runs the "pgmen" out-phase handlers on the
	 * request, because the live send that would run them is skipped. It then copies the same
	 * request state onto the response as the live path does, restores headers, status, content
	 * type and body from the cached map, and receives the response. Returns false on a miss, with
	 * only the cache properties set on the response.
	 */
	private boolean populateResponseFromCache(MessageContext origMsgctx, MessageContext responseMessageContext,
			Object cacheLookupKey) throws AxisFault {

        boolean cachedDataPresent = false;
        HashMap resultMap = getResponseFromCache(origMsgctx, responseMessageContext, cacheLookupKey);
        if (resultMap != null){
			if (logger.isDebugEnabled()) { 
				logger.debug("0050.0673",
						new Object[] { pgUgen.getCorrelationIDFromMsgCntx(responseMessageContext), responseMessageContext.getProperty("VirtualService_Name"),"."});
			} else	if (logger.isTraceEnabled()) {
				String resEnvText;
				SOAPEnvelope respEnv = responseMessageContext.getEnvelope();
				if (respEnv != null)  {
					resEnvText = respEnv.toString();
				} else {
					resEnvText = "_NONE_";
				}
				logger.debug("0050.0673",
					new Object[] { pgUgen.getCorrelationIDFromMsgCntx(responseMessageContext), responseMessageContext.getProperty("VirtualService_Name"), resEnvText });
			}
			
        	// The flag is set before the handlers run, so a handler fault escapes as an AxisFault
        	// and the caller never reaches the live send.
        	cachedDataPresent = true;
        	callOutPgMenGoingHandler(origMsgctx);
        	
        	RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) origMsgctx.getProperty("pg.restToSOAPConvertor");
        	boolean isTransformationSuggested = (convertor != null); 
        	if(isTransformationSuggested){
        		convertor.convertToREST(responseMessageContext);
        	}
        	
			String incomingTransportName = origMsgctx.getIncomingTransportName();
			Object endpoint = origMsgctx.getProperty("endpoint");
			responseMessageContext.setIncomingTransportName(incomingTransportName);
			responseMessageContext.setProperty("endpoint", endpoint);

			responseMessageContext.setOperationContext(origMsgctx.getOperationContext());
			responseMessageContext.setAxisMessage(origMsgctx.getOperationContext().getAxisOperation()
					.getMessage("In"));
			responseMessageContext.setAxisService(origMsgctx.getAxisService());
			responseMessageContext.setServerSide(true);

			responseMessageContext.setProperty("TRANSPORT_OUT",
					origMsgctx.getProperty("TRANSPORT_OUT"));
			responseMessageContext.setProperty("OutTransportInfo",
					origMsgctx.getProperty("OutTransportInfo"));
			responseMessageContext.setProperty("synapse.isresponse",
					Boolean.TRUE);
			responseMessageContext.setTransportIn(origMsgctx.getTransportIn());
			responseMessageContext.setTransportOut(origMsgctx.getTransportOut());
			
			if(!isTransformationSuggested){
				responseMessageContext.setDoingREST(origMsgctx.isDoingREST());
			}

			responseMessageContext.setProperty(MessageContext.TRANSPORT_IN,
					origMsgctx.getProperty(MessageContext.TRANSPORT_IN));
			responseMessageContext.setTransportIn(origMsgctx.getTransportIn());
			responseMessageContext.setTransportOut(origMsgctx.getTransportOut());
			responseMessageContext.setSoapAction("");
			/*
			 * Propagate context variable values to the response.
			 */
			ContextVariableManager.inst().copyContextVariables(new MessageContextUtils.ContextWrapper(origMsgctx),
					new MessageContextUtils.ContextWrapper(responseMessageContext));

			/*
			 * Build fresh transport headers for the response from the
			 * String-valued entries of the cached headers, and take the
			 * builder type from the cached Accept header.
			 */
			HashMap trasnportHeadersFromCache = (HashMap) resultMap.get(MessageContext.TRANSPORT_HEADERS);
			// Only String-valued cached headers are copied into a new, initially empty header set;
			// nested values such as the response headers map are left out of it.
			Set keys = trasnportHeadersFromCache.keySet();
        	Header[] headers = new Header[0];
        	CommonsTransportHeaders transportHeaders = new CommonsTransportHeaders(headers);
			for (Object key : keys) {
				Object value =  trasnportHeadersFromCache.get(key);
				if (value instanceof String) {
					transportHeaders.put(key, value);
				}
			}
			
			// The cached Accept value becomes the response's BUILDER_TYPE variable, which
			// getBuilderType later uses to choose how the cached body is read.
			Map wm_response_transport_headers_map = (Map) trasnportHeadersFromCache.get("WM_RESPONSE_TRANSPORT_HEADERS_MAP");
			if (wm_response_transport_headers_map == null) {
				// stock Axis2's HTTP sender keeps no such entry: the request's own headers hold the Accept header
				wm_response_transport_headers_map = (Map) origMsgctx.getProperty(MessageContext.TRANSPORT_HEADERS);
			}
			String accept =(String) wm_response_transport_headers_map.get(HTTPConstants.HEADER_ACCEPT);
			MediatorRuntimeFacade.setContextVariableValue(
					MediatorContextVariableType.BUILDER_TYPE.toQName(), accept, responseMessageContext);
			
    		responseMessageContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
					resultMap.get(HTTPConstants.MC_HTTP_STATUS_CODE));
			responseMessageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					resultMap.get(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
			// The cached map stores the content type under "Content-Type", and it feeds both
			// ContentType and messageType, as on the live path.
			responseMessageContext.setProperty("ContentType", resultMap.get("Content-Type"));
			responseMessageContext.setProperty("messageType", resultMap.get("Content-Type"));
			
			// Three cases: cached JSON without conversion is rebuilt from the JSON string; cached
			// JSON with conversion keeps jsonString but rebuilds from the cached SOAPEnvelope
			// string; anything else rebuilds from the SOAPEnvelope string alone. Cached strings
			// are always encoded as UTF-8 bytes, and a body that fails to build leaves the
			// response without an envelope while receive still runs.
			Object restJsonOutputObj = resultMap.get("jsonString");
			if((restJsonOutputObj != null) && (!isTransformationSuggested)){
				responseMessageContext.setProperty("jsonString", (String)restJsonOutputObj);
				ByteArrayInputStream cacheDataInputStream = new ByteArrayInputStream(((String) restJsonOutputObj).getBytes(Charset.forName("UTF-8")));
				SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String) resultMap.get("Content-Type"), cacheDataInputStream, isTransformationSuggested);
				if(resenvelope != null){
					responseMessageContext.setEnvelope(resenvelope);
				}
			}
			else if((restJsonOutputObj != null) && (isTransformationSuggested)){
				responseMessageContext.setProperty("jsonString", (String)restJsonOutputObj);
				Object resenvelopeObj = resultMap.get("SOAPEnvelope");
				if(resenvelopeObj != null)
				{
					String resenvelopeStr = (String) resenvelopeObj;
					ByteArrayInputStream cacheDataInputStream = new ByteArrayInputStream(resenvelopeStr.getBytes(Charset.forName("UTF-8")));
					SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String)resultMap.get("Content-Type"), cacheDataInputStream, isTransformationSuggested);   
					if(resenvelope != null){
						responseMessageContext.setEnvelope(resenvelope);
					} 
				}
			} else{
				Object resenvelopeObj = resultMap.get("SOAPEnvelope");
				if(resenvelopeObj != null)
				{
					String resenvelopeStr = (String) resenvelopeObj;
					ByteArrayInputStream cacheDataInputStream = new ByteArrayInputStream(resenvelopeStr.getBytes(Charset.forName("UTF-8")));
					SOAPEnvelope resenvelope = createSoapEnvelope(origMsgctx, responseMessageContext, (String)resultMap.get("Content-Type"), cacheDataInputStream, isTransformationSuggested);   
					if(resenvelope != null){
						responseMessageContext.setEnvelope(resenvelope);
					} 
				}
			}
			AxisEngine.receive(responseMessageContext);

			if(responseMessageContext.getReplyTo() != null) {
				sc.setTargetEPR(responseMessageContext.getReplyTo());
			}
        }
        
        return cachedDataPresent;
    }

	
	/**
	 * Invokes every out-flow phase named "pgmen" on the given context, setting the flow to
	 * OUT_FLOW and recording each phase as executed first; the context is left in OUT_FLOW
	 * afterwards.
	 */
	private void callOutPgMenGoingHandler(MessageContext msgContext) throws AxisFault {

		for(Phase phase : msgContext.getConfigurationContext().getAxisConfiguration().getOutFlowPhases()){
			if(phase.getName().equals("pgmen")){
				msgContext.setFLOW(MessageContext.OUT_FLOW);
				msgContext.addExecutedPhase(phase);
				phase.invoke(msgContext);
			}
		}
	}

	
	/**
	 * Looks up the cached result map for the key in the "MediatorServicesResultsCache" of the
	 * cluster's default cache manager. Returns null when the request has no virtual service name
	 * or the cache holds no element for the key. The properties below are set before the lookup,
	 * so they stay on the response even on a miss.
	 */
	private HashMap getResponseFromCache(MessageContext origMsgctx,
			MessageContext responseMessageContext, Object cacheLookupKey) {
		HashMap<String, Object> resMap = null;

		// Propagate the properties needed by the service result cache
		responseMessageContext.setProperty("pg.service.result.cache.key", cacheLookupKey);
		
		responseMessageContext.setProperty("Max_Payload_size", 
				origMsgctx.getProperty("Max_Payload_size"));

		responseMessageContext.setProperty("ServiceResultCacheElementTimeToLive",
				origMsgctx.getProperty("ServiceResultCacheElementTimeToLive"));

		
		// Locate the virtual service name, get the results cache and try to
		// find the payload.
		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
		
		Object virtualServiceName = origMsgctx.getProperty("VirtualService_Name");
		if (virtualServiceName != null) {
		    Cache vsResultCache = clusterMgr.getDefaultCacheManager()
          		.getCache("MediatorServicesResultsCache");
			responseMessageContext.setProperty("VirtualService_Name", (String)virtualServiceName);
			
			Element el = vsResultCache.get(cacheLookupKey);
			if (el != null) {
				// Each cached element must hold a ServiceResultPayloadUnit; its result map carries
				// the headers, status, content type and body strings that
				// populateResponseFromCache reads.
				ServiceResultPayloadUnit payload = (ServiceResultPayloadUnit)el.getObjectValue();
				resMap = payload.getResultMap();
			}  
		} 
		return resMap;
	}

	/**
	 * Builds the response envelope from the live reply stream. For a 2xx status the built document
	 * is used, or wrapped in a new envelope when it is not SOAP. For any other status the reply is
	 * placed in a SOAP fault or exception envelope, and its text is stored in the
	 * NATIVE_PROVIDER_ERROR variable. A 2xx reply that cannot be built raises a fault.
	 */
	SOAPEnvelope createSoapEnvelope(MessageContext outboundMsgCtx, MessageContext responseMsgCtx, boolean isTransformationSuggested)
			throws AxisFault {
		
		String contentType = (String) responseMsgCtx.getProperty("ContentType");
		String charsetEncoding = PGContentTypeBuilderUtils.initCharEncoding(responseMsgCtx, contentType);
		int statusCode = getResponseStatusCode(responseMsgCtx);
		String builderType = getBuilderType(responseMsgCtx, contentType);

		AxisService axisService = outboundMsgCtx.getAxisService();
		SOAPEnvelope responseEnvelope = null;
		byte[] rawResponse = null;
		byte[] wrappedResponse = null;

		/*
		 * If there is an error, capture the raw provider response. We
		 * need this raw response to build a fault message if things go
		 * awry.
		 */
		if ((statusCode < 200) || (statusCode > 299)) {
			// Capturing must come before the stream is fetched below: it replaces TRANSPORT_IN
			// with a replayable copy of the same bytes, so the builder reads the copy while
			// rawResponse keeps the original text for the error paths.
			rawResponse = captureNativeResponseError(outboundMsgCtx);
		}

		InputStream inStream = (InputStream) outboundMsgCtx.getProperty(MessageContext.TRANSPORT_IN);
        /*
         * clear the transport stream reference on the response context
         */
        responseMsgCtx.setProperty(MessageContext.TRANSPORT_IN, null);

		if (inStream == null) {
			throw new AxisFault(Messages.getMessage("inputstreamNull"));
		}

		/*
		 * Build a document element from the raw REST (XML/JSON) response
		 * or the SOAP response, to be embedded into SOAP if necessary.
		 */

		OMElement responseDocumentElement = null;
		OMElement omResponseE = null;
		String responseError = null;
		try {
			if(!isTransformationSuggested){
				responseDocumentElement = createDocumentElement(builderType, responseMsgCtx, inStream);
			}
			else {
	    		RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) outboundMsgCtx.getProperty("pg.restToSOAPConvertor");
	    		responseDocumentElement = convertor.getSOAPDocumentElement(inStream, responseMsgCtx);
	    		if (responseDocumentElement == null) {
	    			throw new AxisFault("SOAP service didnot return a soap response");
	    		} 
	    	}
		} catch (Exception e) {
			String serviceName = VersioningUtils.getServiceNameWithVersion(outboundMsgCtx.getAxisService());
			LocalizedMessage errMsg = LOG_RES.newMessage("0050.0030", new Object[] { serviceName, e.getMessage() });

			/*
			 * A success status whose content could not be built is an
			 * invalid response from the provider; the exception becomes
			 * the basis of the AxisFault.
			 */
			if ((statusCode > 199) && (statusCode < 300)) {
				
				// With the native flag true, the request's status is rewritten to 500 "Internal
				// Server Error" before the fault is thrown; with it false, the provider's 2xx
				// status stays.
				String useNativeServiceContentType = "true";
				if(PGPropertyPlaceholderConfigurer.getAllProperties() != null){
					useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getAllProperties().getProperty("pg.use.native.contentType", "true");
				}
				if(useNativeServiceContentType != null && Boolean.parseBoolean(useNativeServiceContentType)) {
					outboundMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
							500);
					outboundMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
							"Internal Server Error");
				}
				throw new AxisFault(errMsg.getMessage(), e);
			} else {
				// For an error status an unreadable body is not fatal: processing goes on with no
				// element, and the error path below falls back to the raw bytes.
				omResponseE = null;
				if (logger.isTraceEnabled()) {
					logger.trace("0050.0354", new Object[] { pgUgen.getCorrelationIDFromMsgCntx(outboundMsgCtx), serviceName,
							errMsg.getMessage() }, e);
				}
			}
		}

		SOAPFactory soapFactory = null;
		SOAPBody responseBody = null;
		boolean useSoap11 = true;
		boolean isResponseInSoap = false;
		// The SOAP version follows the provider's envelope when the reply was SOAP, the request's
		// version for non-REST calls, and SOAP 1.1 otherwise. Example: a REST JSON reply gets a
		// SOAP 1.1 factory, while a SOAP 1.2 reply keeps 1.2.
		if (responseDocumentElement instanceof SOAPEnvelope) {
			responseEnvelope = (SOAPEnvelope) responseDocumentElement;
			useSoap11 = (SOAP11Version.getSingleton()).equals(responseEnvelope.getVersion());
			isResponseInSoap = true;
		} else if (!outboundMsgCtx.isDoingREST()) {
			useSoap11 = outboundMsgCtx.isSOAP11();
		}
		soapFactory = useSoap11 ? new SOAP11Factory() : new SOAP12Factory();

		/*
		 * The STATUS CODE indicates success.
		 */
		if ((statusCode > 199) && (statusCode < 300)) {
			/*
			 * Create a SOAP response of the appropriate version, or use
			 * the existing one if one was present.
			 */

			if (responseEnvelope == null) {
				responseEnvelope = soapFactory.getDefaultEnvelope();
			}

			// A SOAP reply is returned as is; any other document element becomes the single child
			// of a default envelope's body.
			if (!isResponseInSoap) {
				responseBody = responseEnvelope.getBody();
				if (responseBody == null) {
					responseBody = soapFactory.createSOAPBody(responseEnvelope);
				}
				responseBody.addChild(responseDocumentElement);
			}
		} else {
			// Error status: build a response from the provider content
			SOAPBody soapBody = null;
			SOAPFault soapFault = null;
			SOAPFaultCode faultCode = null;
			SOAPFaultDetail faultDetail = null;
			SOAPFaultReason faultReason = null;

			boolean isResponseXML = false;
			if (responseError == null) {
				try {

					// For a REST call without conversion whose reply was a SOAP envelope, the
					// payload is taken from the REST content cache when present, else from the
					// first body child; in every other case the whole document element is used.
					boolean isContentCached = RESTUtil.isContentCached(responseMsgCtx);
					if (!isTransformationSuggested && responseMsgCtx.isDoingREST() && isResponseInSoap) {
						responseBody = responseEnvelope.getBody();
						if (isContentCached) {
							omResponseE = RESTUtil.getFromCache(responseMsgCtx);
						} else {
							if (responseBody != null) {
								omResponseE = responseBody.getFirstElement();
							}
						}
					} else {
						omResponseE = responseDocumentElement;
					}

					if (omResponseE != null) {
						OMDataSource dataSource = null;

						// Will have to restore datasource for JSONDataSource	
						if (!isContentCached && (omResponseE instanceof OMSourcedElementImpl)) {									
							dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();									
						}

						omResponseE.build();
						responseError = omResponseE.toString();
						// isResponseXML becomes true only when an element was present and its text
						// was read.
						isResponseXML = true;
						
						// Restore the dataSource
						if (!isContentCached && (dataSource != null) && (dataSource instanceof JSONDataSource)) {									
							((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);
						}
					}
				} catch (Exception e) {
					/*
					 * The response could not be read as XML; take the
					 * original raw response and wrap it in a CDATA section
					 * since the content is not parsable (i.e. text, broken
					 * XML, bad JSON).
					 */
					try {
						// rawResponse is set in this branch because it is captured for every
						// status outside 200-299, which is exactly the condition that leads here;
						// the bytes are decoded with the response's charset.
						responseError = new String(rawResponse, charsetEncoding);

						if (logger.isTraceEnabled()) {
							String serviceName = VersioningUtils
									.getServiceNameWithVersion(axisService);
							logger.trace("0050.0354", new Object[] {
									pgUgen.getCorrelationIDFromMsgCntx(outboundMsgCtx), serviceName, responseError }, e);
						}

    					ByteArrayOutputStream baos = new ByteArrayOutputStream();
            			baos.write("<providerResponse><![CDATA[".getBytes());
            			baos.write(rawResponse);
            			baos.write("]]></providerResponse>".getBytes());
    					wrappedResponse = baos.toByteArray();
						((OMSourcedElementImpl) omResponseE).setDataSource(new ByteArrayDataSource(
								wrappedResponse, charsetEncoding));
					} catch (Exception e1) {
						AxisFault.makeFault(e1);
					}
				}
			}

			/*
			 * For REST without transformation, or if the response was not
			 * XML, create a fault envelope to place the response inside of.
			 */
			if (((!isTransformationSuggested && responseMsgCtx.isDoingREST()) || !isResponseXML)) {
				responseEnvelope = soapFactory.getDefaultFaultEnvelope();
				soapBody = responseEnvelope.getBody();
				soapFault = soapBody.getFault();
				faultCode = soapFault.getCode();
				faultDetail = soapFault.getDetail();
				faultReason = soapFault.getReason();

			    LocalizedMessage faultReasonMsg = LOG_RES.newMessage("0050.0352", new Object[] { statusCode });
		        String reasonMsg = faultReasonMsg.getMessage();
				// SOAP 1.1 sets the Receiver code and the reason text directly; SOAP 1.2 sets them
				// through the code value and the first reason text, tagged "en".
				if (useSoap11) {
					faultCode.setText(SOAP11Constants.QNAME_RECEIVER_FAULTCODE);
					faultReason.setText(reasonMsg);
				} else {
					faultCode.getValue().setText(SOAP12Constants.QNAME_RECEIVER_FAULTCODE);
					SOAPFaultText faultTxt = faultReason.getFirstSOAPText();
					faultTxt.setLang("en");
					faultTxt.setText(reasonMsg);
				}

				// The same element is added to the fault detail and then to the body; the JSON
				// data source is restored afterwards, as above.
				if (isResponseXML && (omResponseE != null)) {
					/*
					 * The error was a pure XML/JSON construct; insert the
					 * element into the fault detail and the body as-is.
					 */

					faultDetail.addDetailEntry(omResponseE);

					// Restore the dataSource
					OMDataSource dataSource = null;										
					if ( omResponseE instanceof OMSourcedElementImpl) {									
						dataSource = ((OMSourcedElementImpl) omResponseE).getDataSource();									
					}

					soapBody.addChild(omResponseE);

					if (dataSource instanceof JSONDataSource) {									
						((OMSourcedElementImpl) omResponseE).setDataSource(dataSource);								
					}								
				} else {
					try {

						// Raw text is wrapped in CDATA, and each "]]>" is split across two
						// sections so it cannot end the section early. Example: "a]]>b" becomes
						// "<![CDATA[a]]]]><![CDATA[>b]]>", which parses back to "a]]>b".
						if (responseError == null) {
							responseError = new String(rawResponse, charsetEncoding);
						}

						OMElement wrappedDetail = AXIOMUtil
								.stringToOM("<providerResponse><![CDATA["
										+ responseError.replace("]]>", "]]]]><![CDATA[>") + "]]></providerResponse>");
            			/*
            			 * Check if this is still a REST flow - if so, we need to create a SOAP
            			 * message since there was none previously and put the exception inside
            			 * of it.
            			 * 
            			 * For SOAP, we can add the exception as a portion of the SOAPFault.
            			 */
            			if (responseMsgCtx.isDoingREST() && (responseMsgCtx.getFLOW() != MessageContext.OUT_FAULT_FLOW)) {
            				responseEnvelope = soapFactory.getDefaultEnvelope();
            				OMElement restExc = soapFactory.createOMElement(new QName("Exception"), responseEnvelope.getBody());
            				restExc.addChild(wrappedDetail);
            			} else {
            				faultDetail.addDetailEntry(wrappedDetail);
            			}

					} catch (Exception ex) {
						// A failure to build the wrapper is only traced; the envelope is returned
						// without that detail.
						if (logger.isTraceEnabled()) {
							AxisService as = responseMsgCtx.getAxisService();
							String serviceName = VersioningUtils.getServiceNameWithVersion(as);
							logger.trace("0050.0353", new Object[] {
									pgUgen.getCorrelationIDFromMsgCntx(outboundMsgCtx), serviceName, ex.getMessage() }, ex);
						}
					}
				}
			}
			
			/*
			 * Add the error details to the context.
			 */
			ContextVariableManager.inst().setContextVariableValue(
					MediatorContextVariableType.NATIVE_PROVIDER_ERROR.toQName(), responseError, responseMsgCtx);
		}

		return responseEnvelope;
	}
	
	/**
	 * Rebuilds an envelope from cached text with an explicit content type. Build errors are logged
	 * and swallowed. Only a result that is itself a SOAP envelope is returned; any other element,
	 * or a failed build, gives null, which populateResponseFromCache treats as "no envelope".
	 */
	SOAPEnvelope createSoapEnvelope(MessageContext outboundMsgCtx, MessageContext responseMsgCtx, String contentType, InputStream cacheDataInputStream, boolean isTransformationSuggested)
			throws AxisFault {
		
		String builderType = getBuilderType(responseMsgCtx, contentType);

		SOAPEnvelope responseEnvelope = null;
		byte[] rawResponse = null;
		byte[] wrappedResponse = null;

		// Any live stream reference is cleared from the response, since the body comes from the
		// cached stream instead.
		responseMsgCtx.setProperty(MessageContext.TRANSPORT_IN, null);

        OMElement responseDocumentElement = null;
		OMElement omResponseE = null;
		String responseError = null;
		try {
			if(!isTransformationSuggested){
				responseDocumentElement = createDocumentElement(builderType, responseMsgCtx, cacheDataInputStream);
			}
			else {
	    		RESTToSOAPConvertor convertor = (RESTToSOAPConvertor) outboundMsgCtx.getProperty("pg.restToSOAPConvertor");
	    		responseDocumentElement = convertor.getSOAPDocumentElement(cacheDataInputStream, responseMsgCtx);
	    		if (responseDocumentElement == null) {
	    			throw new AxisFault("SOAP service didnot return a soap response");
	    		} 
	    	}
		} catch (Exception ex) {
		   	if (logger.isDebugEnabled()) {
				AxisService as = responseMsgCtx.getAxisService();
				String serviceName = VersioningUtils.getServiceNameWithVersion(as);
				logger.trace("0050.0354", new Object[] {
						pgUgen.getCorrelationIDFromMsgCntx(responseMsgCtx), serviceName, responseError }, ex);
			}
		   	
		   	ex.printStackTrace();
		}
		
		SOAPFactory soapFactory = null;
		SOAPBody responseBody = null;
		boolean useSoap11 = true;
		boolean isResponseInSoap = false;
		if (responseDocumentElement instanceof SOAPEnvelope) {
			responseEnvelope = (SOAPEnvelope) responseDocumentElement;
			useSoap11 = (SOAP11Version.getSingleton()).equals(responseEnvelope.getVersion());
			isResponseInSoap = true;
		} else if (!responseMsgCtx.isDoingREST()) { 
			useSoap11 = responseMsgCtx.isSOAP11();
		}

		return responseEnvelope;
	}

	/**
	 * Get the response status code so we can determine if we do successful response processing or error processing.
	 */
	private int getResponseStatusCode(MessageContext responseMsgCtx) {
		// The fallback of 500 sends any response without an Integer status down the error path;
		// for example, a status stored as the String "200" is read as 500.
		int statusCode = 500;

		Object statusCodeObj = responseMsgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
		if (statusCodeObj instanceof Integer) {
			statusCode = ((Integer) statusCodeObj);
		}

		return statusCode;
	}

	/*
	 * This method is intended to determine where the builder type comes from.
	 */
	protected String getConnectorBuilderType(MessageContext responseMsgCtx, String contentType, int statusCode, String httpMethod) {
		String builderType = null;
		Serializable builderTypeVar = null;

		builderTypeVar = MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE
				.toQName(), responseMsgCtx);
		if (builderTypeVar == null) {
			Object btObj = responseMsgCtx.getProperty("messageType.finder");

			if (btObj instanceof MessageTypeFinder) {
				MessageTypeFinder finder = (MessageTypeFinder) btObj;
				builderType = finder.getBuilderType(httpMethod, statusCode);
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
	 * Returns the text before the first ';', untrimmed, or null for a null or empty input.
	 * Example: "application/json ; charset=UTF-8" gives "application/json " with its trailing
	 * space.
	 */
	protected String parseContentType(String contentType) {
		String val = null;
		
		if (!StringUtils.isEmpty(contentType)) {
			int endIndex = contentType.indexOf(";");
			val = (endIndex != -1) ? contentType.substring(0, endIndex) : contentType;
		}
		return val;
	}

	/**
	 * Save the original response since it might be destroyed by builders. The
	 * captured bytes are put back into the context as a new stream.
	 * 
	 * @param responseCtx
	 *            external message context.
	 */
	private byte[] captureNativeResponseError(MessageContext responseCtx) {
		byte[] rawResponseBytes = null;
		InputStream inStream = (InputStream) responseCtx.getProperty(MessageContext.TRANSPORT_IN);

		InputStream newStream = null;
		ByteArrayOutputStream rawResponse = null;
		int bufferSz = 4096;
		int len = 0;
		int offset = 0;
		byte[] buffer = new byte[bufferSz];
		try {
			rawResponse = new ByteArrayOutputStream(bufferSz);
			if (inStream != null) {
				// The buffer is refilled from offset 0 each time, and the loop ends when read
				// returns -1 at the end of the stream.
				do {
					len = inStream.read(buffer, offset, bufferSz);
					if (len > 0) {
						rawResponse.write(buffer, offset, len);
					}
				} while (len > 0);
			}
			/*
			 * The input source is consumed by reading it, so save the byte
			 * array in a new stream and re-insert that into the context.
			 */
			rawResponseBytes = rawResponse.toByteArray();
			newStream = new ByteArrayInputStream(rawResponseBytes);
			responseCtx.setProperty(MessageContext.TRANSPORT_IN, newStream);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (rawResponse != null) {
				try {
					rawResponse.close();
				} catch (Exception ioe) {
				}
			}
		}

		return rawResponseBytes;
	}

	/**
	 * Use available builders to convert the in-bound protocol stream to a
	 * usable message which will be added to a SOAP PROVIDER RESPONSE.
	 * 
	 * @param builderType
	 *            a string denoting a type of builder (i.e. such as XML or
	 *            JSON).
	 * @param msgContext
	 *            current message context.
	 * @param inStream
	 *            the response stream to build from.
	 * @return document element; null if there are no transport headers.
	 */
	private OMElement createDocumentElement(String builderType, MessageContext msgContext, InputStream inStream) throws Exception {
		Map headers = (Map) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
		if (headers == null) {
			return null;
		}
		String contentType = HttpUtils.getHeaderValue(headers, HTTPConstants.HEADER_CONTENT_TYPE, null);
		// to disable SOAP validation for REST calls
		msgContext.getAxisService().addParameter("disableSoapValidation", "true");

		OMElement documentElement = null;

		/*
		 * Get the builder based on the builder type and run it.
		 */
		Builder builder = BuilderUtil.getBuilderFromSelector(builderType, msgContext);
		StAXBuilder staxBuilder = null;

		if (builder == null) {
			if (msgContext.isDoingREST()) {
				// A REST call with no builder and no stream cannot fall back to the POX builder,
				// so it faults with the unrecognized builder type.
				if (inStream == null) {
					StringBuffer fault = new StringBuffer("Builder type ''").append(builderType).append(
							"'' is not recognized - no suitable message builder could be found for it.");
					if (logger.isTraceEnabled()) {
						logger.trace("0050.9999", new Object[] { pgUgen
								.getCorrelationIDFromMsgCntx(msgContext)
								+ " " + fault.toString() });
					}
					throw new AxisFault(fault.toString());
				}

		        /*
		         * Use the custom definitions to normalize the content type.
		         */
		        
		        CustomContentTypesManager customContentTypesMgr = (CustomContentTypesManager) ConfigUtil.getInstance().getBean("contentTypeHandler");
		        // The mapping is looked up from the Content-Type header rather than from
		        // builderType, and a mapped native type selects the builder.
		        String nativeContentType = customContentTypesMgr.getNativeContentType(contentType);				
		        if(nativeContentType != null){
		        	builder = BuilderUtil.getBuilderFromSelector(nativeContentType, msgContext);		        	
		        }
		        if(builder == null) {
					// no builder found, fall back to the POX builder
					staxBuilder = BuilderUtil.getPOXBuilder(inStream, null);
					documentElement = staxBuilder.getDocumentElement();
				} else{
					documentElement = builder.processDocument(inStream, builderType, msgContext);
				}
			} else {
				/* if REST = false, then try the default SOAP builder */
				String charSetEnc = (String) msgContext.getProperty(org.apache.axis2.Constants.Configuration.CHARACTER_SET_ENCODING);
				staxBuilder = BuilderUtil.getSOAPBuilder(inStream, charSetEnc);
				documentElement = staxBuilder.getDocumentElement();
			}
		} else {
			// A REST builder gets the builder type, while a SOAP builder gets the full header
			// content type with its parameters, such as charset or boundary.
			if (msgContext.isDoingREST()) {
				documentElement = builder.processDocument(inStream, builderType, msgContext);
			} else {
				documentElement = builder.processDocument(inStream, contentType, msgContext);
			}
		}

		return documentElement;
	}

	/**
	 * True when no configuration is loaded. Once configuration is loaded, it is true only when
	 * pg.rest.use.default.contentType parses as "true" in any letter case; an absent property
	 * gives false.
	 */
	protected boolean isUseDefaultRestContentType() {
		boolean isUseDefaultType = true;
		Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
		if (cfgProps != null) {
			isUseDefaultType = Boolean.parseBoolean(cfgProps
					.getProperty("pg.rest.use.default.contentType"));
		}
		return isUseDefaultType;
	}
	/**
	 * Determines the builder type from the BUILDER_TYPE context variable, the
	 * given content type and the pg.use.native.contentType setting.
	 *  
	 * @param responseMsgCtx
	 * @param contentType
	 * @return the builder type
	 */
	public String getBuilderType(MessageContext responseMsgCtx, String contentType) {
		String parsedContentType;
		String builderType = null;
		Serializable builderTypeVar = null;
		builderTypeVar = MediatorRuntimeFacade.getContextVariableValue(MediatorContextVariableType.BUILDER_TYPE
				.toQName(), responseMsgCtx);
		String useNativeServiceContentType = "true";
		if(PGPropertyPlaceholderConfigurer.getAllProperties() != null){
			useNativeServiceContentType = PGPropertyPlaceholderConfigurer.getAllProperties().getProperty("pg.use.native.contentType", "true");
		}

		if (builderTypeVar != null) {
			
				if(!containsMultiparts(contentType)){
					parsedContentType = parseContentType(contentType);
					builderType = parsedContentType;
				}
				else {
					builderType = contentType;
				}
			
			if(useNativeServiceContentType != null && !Boolean.parseBoolean(useNativeServiceContentType)) {
				
				if(builderType == null || !builderTypeVar.toString().contains(builderType)){
					if(!builderTypeVar.toString().contains("*/*")){
						builderType = builderTypeVar.toString();
					}
				}
			}
		} else { // builderTypeVar == null
			if (responseMsgCtx.isDoingREST()) {
				if (isUseDefaultRestContentType() || StringUtils.isEmpty(contentType)) {
					builderType = "application/xml";
				} else {
					if(!containsMultiparts(contentType)) {
						parsedContentType = parseContentType(contentType);
						builderType = parsedContentType;
					}
					else {
						builderType = contentType;
					}
				}
			} else {
				if (StringUtils.isNotEmpty(contentType)) {
					builderType = parseContentType(contentType);
				} else {
					builderType = (responseMsgCtx.isSOAP11()) ? "text/xml" : "application/soap+xml";
				}
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("0050.0402", new Object[] {
					pgUgen.getCorrelationIDFromMsgCntx(responseMsgCtx), builderType });
		}

		return builderType;
	}
	/**
	 * Asks the content type manager for its model of the type; an unknown type or a missing
	 * manager counts as not multipart.
	 */
	private boolean containsMultiparts(String contentType) {
		boolean containsMultiparts = false;
		if(customContentTypesMgr != null){
			JaxbContentType modelObjectForContentType = customContentTypesMgr.getModelObjectForContentType(contentType);
			if(modelObjectForContentType != null) {
				containsMultiparts = modelObjectForContentType.isHasMultipleParts();
			}
		}
		return containsMultiparts;
	}
}

/*
 * Receives asynchronous back-end responses, matches each to a pending request by its RelatesTo
 * message ID, and turns it into a response that is injected back into the mediation environment.
 * receive strips WS-Security headers, finds the ID, drops duplicate RelatesTo entries and hands
 * matched messages to handleMessage, then cleans up the transport sender. handleMessage may cache
 * the result and marks faults first. It then either raises an AxisFault for a fault that has a
 * fault stack, or rebuilds the response from the original request's Axis2 context and injects it
 * in a new PGAxis2MessageContext. The only shared state is callbackStore, filled by addCallback
 * and read by receive.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.transport.TransportSender;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SOAPUtils;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;
import org.apache.synapse.endpoints.Endpoint;

/**
 * Keeps its own callback map, so addCallback, removeCallback and receive in this class work only
 * on callbackStore.
 */
public class PGSynapseCallbackReceiver extends SynapseCallbackReceiver {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGSynapseCallbackReceiver.class,
			ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
	protected static final PGLogger logger = LOG_RES.logger();
	/**
	 * Synchronized so that each put, get and remove is atomic across threads; receive only reads
	 * entries, and an entry leaves the map only through removeCallback.
	 */
	private final Map<String, AxisCallback> callbackStore = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * Creates a SynapseCallbackReceiver
	 * 
	 * @param synCfg
	 *            Synapse configuration
	 * @param serverCtxInfo
	 *            Server context information
	 */
	public PGSynapseCallbackReceiver(PGConfiguration synCfg, ServerContextInformation serverCtxInfo) {
		super(synCfg, serverCtxInfo);
	}

	@Override
	public void addCallback(String msgID, AxisCallback callback) {
		// A second callback for the same msgID replaces the first.
		callbackStore.put(msgID, callback);
	}

	public AxisCallback removeCallback(String msgID) {
		// Returns null when no callback is stored under msgID.
		return callbackStore.remove(msgID);
	}

	/**
	 * Receive a Synapse response message
	 * 
	 * @param messageCtx
	 *            the Axis2 message context for the response message
	 * @throws AxisFault
	 *             on error
	 */
	public void receive(MessageContext messageCtx) throws AxisFault {

		// Stays null when there is no WS-Addressing RelatesTo and the POX fallback does not apply
		// or is unset.
		String messageID = null;

		// this should wipe out security related SOAP headers if anything.
		handleNativeServiceResponseHeaders(messageCtx);

		Options options = messageCtx.getOptions();
		// The RelatesTo from the options wins; the REST property is only consulted when there is
		// none and the Sandesha2SequenceKey property is absent, otherwise messageID stays null.
		if (options != null && options.getRelatesTo() != null) {
			RelatesTo relatesTo = options.getRelatesTo();
			if (relatesTo != null) {
				messageID = relatesTo.getValue();
			}
		} else if (messageCtx.getProperty("Sandesha2SequenceKey") == null) {
			// fall back to REST scenario
			messageID = (String) messageCtx.getProperty("synapse.RelatesToForPox");
		}

		if (messageID != null) {
			// The callback is looked up but left in the store.
			AxisCallback callback = callbackStore.get(messageID);

			RelatesTo[] relates = messageCtx.getRelationships();
			// Deduplication runs only when there are at least two relationships.
			if (relates != null && relates.length > 1) {
				removeDuplicateRelatesTo(messageCtx, relates);
			}
			
			if (callback != null) {
				try {
					// Every stored callback must be an AsyncCallback, because the cast is needed
					// to reach the synapse OUT context of the original request.
					handleMessage(messageCtx, ((AsyncCallback) callback).getSynapseOutMsgCtx());
				} catch (AxisFault af) {
					// The final cleanup below is skipped when the fault propagates, so the
					// transport is released here before rethrowing.
					cleanupTransport(messageCtx);
					throw af;
				}
			} else {
				// An unmatched ID is only logged; the message is dropped and the transport still
				// cleaned.
				logger.warn("0050.0023", messageID);
			}

		} else if (!messageCtx.isPropertyTrue("SC_ACCEPTED")) {
			// A message with no correlation ID is logged unless it is flagged SC_ACCEPTED.
			logger.warn("0050.0024");
		}

		// Releases the transport sender's resources for this response in both the matched and
		// unmatched cases.
		cleanupTransport(messageCtx);
	}

	/**
	 * Removes wsse Security header blocks when the rampart module is engaged on this context or
	 * isWSSSecRemovedByOutboundPolicy is true. The condition reduces to "engaged or outbound flag
	 * set".
	 */
	private void handleNativeServiceResponseHeaders(MessageContext messageCtx) {
		// remove the WSS Security headers when security is enforced inbound or their removal is enabled for outbound
		Object isOutboundPolicyEnabledProp = messageCtx.getProperty("isWSSSecRemovedByOutboundPolicy");
		boolean isOutboundPolicyEnabled = false;
		if (isOutboundPolicyEnabledProp != null) {
			// The property must hold a Boolean when present; any other type fails the cast.
			isOutboundPolicyEnabled = (Boolean) isOutboundPolicyEnabledProp;
		}
		boolean isSecurityPolicyEnforcedForInbound = messageCtx.isEngaged("rampart");
		SOAPHeader header = messageCtx.getEnvelope().getHeader();
		if (header != null) {
			if (isSecurityPolicyEnforcedForInbound || (!isSecurityPolicyEnforcedForInbound && isOutboundPolicyEnabled)) {
				// Blocks are first selected by the OASIS WSS 1.0 secext namespace and then
				// filtered by the local name Security, so other blocks in that namespace stay.
				ArrayList list = header.getHeaderBlocksWithNSURI("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
				if (list != null && !list.isEmpty()) {
					logger.debugString("Going to remove the WSS security headers.");
					for (Object object : list) {
						SOAPHeaderBlock secHeader = (SOAPHeaderBlock) object;
						if ("Security".equals(secHeader.getLocalName())) {
							secHeader.detach();
						}
					}
				}
			}

		}
	}

	/**
	 * Processes a matched response against the synapse context of the request that produced it; an
	 * AxisFault thrown here reaches receive, which cleans the transport and rethrows.
	 */
	protected void handleMessage(MessageContext response, org.apache.synapse.MessageContext synapseOutMsgCtx) throws AxisFault {

		// Caching runs before fault detection, so cacheServiceResultIfEnabled makes its own fault
		// check from the envelope text.
		cacheServiceResultIfEnabled(response);

		// mark the response if it is a fault
		detectFaultResponse(synapseOutMsgCtx, response);

		// The attachment mode of the back-end reply is carried forward; MTOM takes precedence over
		// SwA.
		if (response.isDoingMTOM()) {
			response.setProperty("enableMTOM", Boolean.TRUE);
		} else if (response.isDoingSwA()) {
			response.setProperty("enableSwA", true);
		}

		// if "SENDING_FAULT" is set to true, throw an AxisFault
		Object sendingFault = response.getProperty("SENDING_FAULT");
		// When the fault stack is empty, or no exception can be derived from the body, this branch
		// ends without throwing and without injecting the response.
		if ((sendingFault != null) && Boolean.TRUE.equals(sendingFault)) {
			Exception e = null;

			Stack faultStack = synapseOutMsgCtx.getFaultStack();
			if (faultStack != null && !faultStack.isEmpty()) {
				SOAPEnvelope envelope = response.getEnvelope();
				if (envelope != null) {
					SOAPFault fault = envelope.getBody().getFault();
					if (fault != null) {
						// An exception attached to the SOAP fault is preferred; otherwise one is
						// built from the fault reason text.
						e = fault.getException();
						if (e == null) {
							SOAPFaultReason reason = fault.getReason();
							if (reason != null) {
								e = new Exception(reason.getText());
							}
						}
					} else if (response.isDoingREST()) {
						// checking for the REST Exception element
						OMElement omFaultE = envelope.getBody().getFirstElement();
						// For REST, a first body element named Exception counts as the fault and
						// its text becomes the message.
						if (omFaultE != null) {
							String lName = omFaultE.getLocalName();
							if ("Exception".equals(lName)) {
								e = new Exception(omFaultE.getText());
							}
						}
					}

					if (e != null) {
						if (logger.isTraceEnabled()) {
							logger.trace("0050.0206", new Object[] { e.getMessage() }, e);
						} else {
							logger.debug("0050.0206", new Object[] { e.getMessage() });
						}
						// Wraps the derived exception so its message and cause reach the caller.
						throw new AxisFault(e.getMessage(), e);
					}
				}
			}

		} else {
			// in 1:1 mediation, remove Endpoint from fault stack before passing
			// to response flow
			Stack faultStack = synapseOutMsgCtx.getFaultStack();
			// Only an Endpoint on top of the stack is popped, so other fault handlers stay for the
			// response flow.
			if (!(faultStack == null || faultStack.isEmpty())) {
				if (faultStack.peek() instanceof Endpoint) {
					faultStack.pop();
				}
			}

			if (logger.isTraceEnabled()) {
				// An absent To address is traced as an empty string.
				String to = (response.getTo() == null ? "" : response.getTo().getAddress());
				logger.trace("0050.0200", new Object[] { to, response.getSoapAction(), response.getWSAAction() });

				String[] cids = response.getAttachmentMap().getAllContentIDs();
				if (cids != null && cids.length > 0) {
					for (int i = 0; i < cids.length; i++) {
						logger.trace("0050.0201", new Object[] { cids[i] });
					}
				}
			}

			// The OUT context must be a PGAxis2MessageContext; its Axis2 context is the original
			// inbound request.
			MessageContext origAxis2InMsgCtx = ((PGAxis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();
			// reset the ServiceContext and use the OperationContext of the
			// original request
			response.setServiceContext(null);
			// Joining the request's operation context lets the response travel back on the
			// original exchange.
			response.setOperationContext(origAxis2InMsgCtx.getOperationContext());

			// copy the AxisMessage of the original OUT message into the masked
			// IN message
			response.setAxisMessage(origAxis2InMsgCtx.getAxisOperation().getMessage("Out"));

			// The response is then processed as a server-side outgoing reply.
			response.setServerSide(true);

			// mark this message as the response
			response.setProperty("synapse.isresponse", Boolean.TRUE);

			// inject any response transports or endpoint specified properties
			// from the IN request
			// message context into the newly received response
			response.setProperty("TRANSPORT_OUT", origAxis2InMsgCtx.getProperty("TRANSPORT_OUT"));
			// Transport, result and JAAS subject properties are copied from the original request
			// so the reply goes out through the client's connection and security context.
			response.setProperty("OutTransportInfo", origAxis2InMsgCtx.getProperty("OutTransportInfo"));
			response.setProperty("RECV_RESULTS", origAxis2InMsgCtx.getProperty("RECV_RESULTS"));
			response.setProperty("sin.jaas.msg.subject", origAxis2InMsgCtx.getProperty("sin.jaas.msg.subject"));
			response.setProperty("sin.jaas.transport.subject", origAxis2InMsgCtx.getProperty("sin.jaas.transport.subject"));
			response.setProperty("is.currentUser", origAxis2InMsgCtx.getProperty("is.currentUser"));
			response.setTransportIn(origAxis2InMsgCtx.getTransportIn());
			response.setTransportOut(origAxis2InMsgCtx.getTransportOut());
			response.setDoingREST(origAxis2InMsgCtx.isDoingREST());
			// Copied only when present, so the property is left unset otherwise.
			Boolean isAddressingAddedByEsb = (Boolean) origAxis2InMsgCtx.getProperty("isAddressingHeadersAddedByESB");
			if (isAddressingAddedByEsb != null) {
				response.setProperty("isAddressingHeadersAddedByESB", isAddressingAddedByEsb);
			}

			// Converts the response to the client's SOAP version: for example, a SOAP 1.1 client
			// with a SOAP 1.2 back end gets convertSOAP12toSOAP11. This is skipped when the
			// original request was REST.
			if (!origAxis2InMsgCtx.isDoingREST() && origAxis2InMsgCtx.isSOAP11() != response.isSOAP11()) {
				if (origAxis2InMsgCtx.isSOAP11()) {
					SOAPUtils.convertSOAP12toSOAP11(response);
				} else {
					SOAPUtils.convertSOAP11toSOAP12(response);
				}
			}

			String messageID = origAxis2InMsgCtx.getMessageID();
			if (messageID != null) {
				// Replaces any existing relationships, including the deduplicated ones, with a
				// single RelatesTo pointing to the client's message ID.
				response.setRelationships(new RelatesTo[] { new RelatesTo(messageID) });
			}
			// set the replyTo and faultTo of the original operation to the
			// masked IN message
			response.setReplyTo(origAxis2InMsgCtx.getReplyTo());
			response.setFaultTo(origAxis2InMsgCtx.getFaultTo());

			// The request's IGNORE_SC_ACCEPTED flag is turned into FORCE_SC_ACCEPTED as the string
			// "true" on the response.
			if (origAxis2InMsgCtx.isPropertyTrue("IGNORE_SC_ACCEPTED")) {
				response.setProperty("FORCE_SC_ACCEPTED", "true");
			}
			
			// Copies saved incoming SOAP headers into the inbound context and exposes it as
			// axis2.inMsgContext.
			setEnviForResponseSecurityPolicyHandling(response);

			// Create the new synapse message context for the response and inject the response
			PGAxis2MessageContext synapseInMessageContext = new PGAxis2MessageContext(response,
					(PGConfiguration) synapseOutMsgCtx.getConfiguration(), (PGSynapseEnvironment) synapseOutMsgCtx.getEnvironment());
			// Flagged as a response and addressed to the WS-Addressing anonymous URI.
			synapseInMessageContext.setResponse(true);
			synapseInMessageContext.setTo(new EndpointReference("http://www.w3.org/2005/08/addressing/anonymous"));
			synapseInMessageContext.setTracingState(synapseOutMsgCtx.getTracingState());

			// carry the fault stack of the request over to the response
			synapseInMessageContext.getFaultStack().clear();
			// Clearing first makes the stack equal to the request's stack, minus any Endpoint
			// popped above.
			synapseInMessageContext.getFaultStack().addAll(synapseOutMsgCtx.getFaultStack());

			// Copies every request property; the explicit sets that follow overwrite same-named
			// values.
			for (Object key : synapseOutMsgCtx.getPropertyKeySet()) {
				synapseInMessageContext.setProperty((String) key, synapseOutMsgCtx.getProperty((String) key));
			}

			synapseInMessageContext.setProperty("PG_REQUEST_CONTENT", synapseOutMsgCtx.getProperty("PG_REQUEST_CONTENT"));
			
			// The back end's HTTP status code and message are exposed to response mediation.
			synapseInMessageContext.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE,
					response.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));

			synapseInMessageContext.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					response.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));

			// copy the transport headers to a hash map so they remain
			// available when the response is sent
			HashMap responseTransportHeaders = new HashMap((Map) response.getProperty(MessageContext.TRANSPORT_HEADERS));
			// The copy is stored on the Axis2 response, so TRANSPORT_HEADERS must be present for
			// the HashMap constructor.
			response.setProperty("RESPONSE_TRANSPORT_HEADERS", responseTransportHeaders);
			// Any SynapseException from mediation is handled below instead of propagating to
			// receive.
			try {
				// update the encryption user from a WS-Security policy on the operation, if any
				WSSUtil.updateEncryptionUser(synapseInMessageContext);

				// inject the message to the sequence.
				synapseOutMsgCtx.getEnvironment().injectMessage(synapseInMessageContext);

			} catch (SynapseException syne) {
				/*
				 * suppress recipient failure exception.
				 */
				logger.debug("0050.0203", new Object[] { syne.getCause() }, syne.getCause());
				// After a mediation failure, only SOAPHeaderBlock children are kept in the header;
				// every other child node is removed.
				SOAPHeader soapHeader = synapseInMessageContext.getAxis2MessageContext().getEnvelope().getHeader();
				if (soapHeader != null) {
					Iterator iter = soapHeader.getChildren();
					while (iter.hasNext()) {
						Object obj = iter.next();
						if (obj instanceof SOAPHeaderBlock) {
							continue;

						}
						iter.remove();

					}

				}

				// This is the Axis2 context wrapped by the new synapse context, that is, the
				// response.
				MessageContext inMsgCtx = ((Axis2MessageContext) synapseInMessageContext).getAxis2MessageContext();

				Exception failureReason = inMsgCtx.getFailureReason();

				MessageContext outMsgCtx = ((Axis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();

				// The failure reason is passed to the request's Axis2 context only if that context
				// has none yet, so an earlier reason is kept.
				if (failureReason != null && outMsgCtx.getFailureReason() == null) {
					outMsgCtx.setFailureReason(failureReason);
				}

				Stack stack = synapseInMessageContext.getFaultStack();

				// Uses the cause when it is an Exception, otherwise the SynapseException itself,
				// for example when the cause is null.
				Exception e = syne.getCause() instanceof Exception ? (Exception) syne.getCause() : syne;

				// With no fault handler the failure is only logged; otherwise the top handler is
				// popped and handles the fault.
				if (stack == null || stack.isEmpty()) {
					logger.error("0050.0025", syne.getMessage());
				} else {
					FaultHandler fh = (FaultHandler) stack.pop();
					fh.handleFault(synapseInMessageContext, e);
				}
				
			}
			
			// Copied back after injection or fault handling so that any status changed during
			// mediation is what the response carries.
			response.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE,
					synapseInMessageContext.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));

			response.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE,
					synapseInMessageContext.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));

		}

	}

	/**
	 * Does nothing unless the response holds an InboundMessageContext property.
	 */
	private void setEnviForResponseSecurityPolicyHandling(MessageContext response) {
		// set required properties for axis2 services
		MessageContext incomingCtx = (MessageContext) response.getProperty("InboundMessageContext");
		if (incomingCtx != null) {
			Object soapHeadersProp = incomingCtx.getProperty("incomingSoapHeader");
			OMElement soapHeaders = null;
			if (soapHeadersProp != null) {
				soapHeaders = (OMElement) soapHeadersProp;
			}

			SOAPHeader header = incomingCtx.getEnvelope().getHeader();
			// payload might not have headers; create an empty header and add it
			if (header == null) {
				SOAPFactory fac = (SOAPFactory) incomingCtx.getEnvelope().getOMFactory();
				// Creating the header through the envelope's factory attaches it to that envelope.
				header = fac.createSOAPHeader(incomingCtx.getEnvelope());

			}
			
			if (soapHeaders != null) {
				Iterator headerBlocksItr = soapHeaders.getChildElements();
				while (headerBlocksItr.hasNext()) {
					OMElement child = (OMElement) headerBlocksItr.next();
					// Clones are added so the saved header elements stay in their own tree.
					header.addChild(child.cloneOMElement());
				}
			}
			response.setProperty("axis2.inMsgContext", incomingCtx);
		}
	}

	/**
	 * Caches the response only when a cache key is set, the payload is within the size limit,
	 * VirtualService_Name is set, the key is not yet cached, the status is 2xx, the body is not a
	 * SOAP fault, and a REST call used GET.
	 */
	private void cacheServiceResultIfEnabled(MessageContext responseMessageContext) throws AxisFault {
		boolean isSoapFault = false;
		Object cacheKeyObj = responseMessageContext.getProperty("pg.service.result.cache.key");
		if (cacheKeyObj != null) {		
			Map headersMap = (Map) responseMessageContext.getProperty("TRANSPORT_HEADERS");
			// Size is the UTF-8 byte length of the serialized envelope.
			int contentLength = responseMessageContext.getEnvelope().toString().getBytes(Charset.forName("UTF-8")).length;
			// Max_Payload_size must be set as an Integer whenever a cache key is present, since it
			// is unboxed.
			int payLoadSizeThreshold = (Integer) responseMessageContext.getProperty("Max_Payload_size");
			// The threshold is in kilobytes and -1 disables it; with 64 the limit is 65536 bytes,
			// so a 70000-byte envelope is not cached.
			boolean payLoadthresholdHonoured = payLoadSizeThreshold == -1 || (contentLength <= (payLoadSizeThreshold) * 1024);
					
			if (payLoadthresholdHonoured) {
				String cacheKey = (String) cacheKeyObj;
				// the result is cached only when the virtual service name is set on the message context
				Object virtualServiceName = responseMessageContext.getProperty("VirtualService_Name");
				if (virtualServiceName != null) {

					// Cache the service result with the cache key
					IGenericCache<ServiceResultPayloadUnit> vsResultCache = CacheManager.instance()
							.getServiceResultCache();
					// An existing entry is never overwritten by a later response.
					if (!vsResultCache.containsKey(cacheKey)) {

						HashMap<String, Object> resultMap = new HashMap<String, Object>();
						HashMap transportHeaders = new HashMap();
						// The transport headers are copied into a new map, so TRANSPORT_HEADERS
						// must be non-null here.
						Iterator it = headersMap.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry entry = (Map.Entry) it.next();

							transportHeaders.put(entry.getKey(), entry.getValue());
						}

						// get transport headers
						resultMap.put("TRANSPORT_HEADERS", transportHeaders);

						// get the HTTP status code
						resultMap.put(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE, responseMessageContext
								.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));

						resultMap.put(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE, responseMessageContext
								.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));

						resultMap.put("Content-Type", responseMessageContext.getProperty("ContentType"));

						// The status code must be present as an Integer, because it is unboxed.
						int responseCode = (Integer) responseMessageContext
								.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE);

						// For example, 204 counts as success, but 304 does not.
						boolean isSuccessfulResponse = (responseCode >= 200 && responseCode < 300) ? true : false;

						String contentType = (String) responseMessageContext.getProperty("ContentType");
						boolean isXMLContent = false;
						// This is a substring match, so a value such as "application/xml;
						// charset=UTF-8" also counts as XML.
						if (contentType != null && contentType.contains("application/xml")) {
							isXMLContent = true;
						}

						Object property = responseMessageContext.getProperty("jsonString");
						if (property != null) {
							resultMap.put("jsonString", property);
						}

						// SOAP-based payload
						if (responseMessageContext.getEnvelope() != null) {
							// Non-XML content stores the whole envelope, replaced by
							// MIMESOAPEnvelope when that is non-empty; XML content stores only the
							// first body element.
							if (!isXMLContent) {
								// caching the entire SOAPEnvelope if it's not of contentType "application/xml".

								resultMap.put("SOAPEnvelope", responseMessageContext.getEnvelope().toString());

								String mimeSOAPEnvelope = (String) responseMessageContext.getProperty("MIMESOAPEnvelope");
								if (StringUtils.isNotEmpty(mimeSOAPEnvelope)) {
									resultMap.put("SOAPEnvelope", mimeSOAPEnvelope);
								}
							} else if (responseMessageContext.getEnvelope().getBody() != null
									&& responseMessageContext.getEnvelope().getBody().getFirstElement() != null) {
								resultMap.put("SOAPEnvelope",
										responseMessageContext.getEnvelope().getBody().getFirstElement().toString());
							}

							// Determine whether the response is a SOAP Fault
							String soapEnv = responseMessageContext.getEnvelope().toString();
							// A textual test: the serialized envelope must contain both "Fault"
							// and "faultcode", so any payload containing both words is treated as
							// a fault and not cached.
							isSoapFault = (soapEnv.contains("Fault") && soapEnv.contains("faultcode")) ? true : false;

						}

						if (!isSoapFault && isSuccessfulResponse) {

							Object httpMethodProp = responseMessageContext.getProperty("HTTP_METHOD_OBJECT");
							String httpMethod = "";
							if (httpMethodProp != null) {
								httpMethod = (String) httpMethodProp;
							}
							// The comparison ignores case; when no method is stored it is "",
							// which is not GET.
							boolean isGetMethod = "GET".equalsIgnoreCase(httpMethod);

							// REST responses are cached only for GET requests
							if (responseMessageContext.isDoingREST() && !isGetMethod) {
								// Leaves nothing cached for non-GET REST calls.
								return;
							}

							// only successful responses are cached
							ServiceResultPayloadUnit resultPayloadUnit = new ServiceResultPayloadUnit();

							resultPayloadUnit.setResultMap(resultMap);
							// The cached unit is tagged with the API ID of the current service
							// invoke event.
							resultPayloadUnit.setVirtualServiceName(ServiceInvokeEventHolder.getCurrentServiceInvokeEvent().getApiId());

							// The TTL may be null when none is configured or the converted value
							// is not positive.
							vsResultCache.put(cacheKey, resultPayloadUnit, computeTTL(responseMessageContext));

							if (logger.isDebugEnabled()) {
								logger.debug("0002.8887", "Result of this request to the virtual service "
										+ responseMessageContext.getProperty("VirtualService_Name")
										+ "  is cached");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Converts the ServiceResultCacheElementTimeToLive string with Utils.convertTtlToSeconds; a
	 * missing value or a result of zero or less yields null.
	 */
	private Integer computeTTL(MessageContext messageContext) {
		Integer timeToLive = null;
		String ttlProp = (String) messageContext.getProperty("ServiceResultCacheElementTimeToLive");
		if (ttlProp != null) {
			int ttl = Utils.convertTtlToSeconds(ttlProp);
			if (ttl > 0) {
				timeToLive = ttl;
			}
		}
		return timeToLive;
	}

	/**
	 * Does nothing when there is no transport-out description or it has no sender.
	 */
	protected void cleanupTransport(MessageContext messageCtx) throws AxisFault {
		TransportSender sender = null;
		TransportOutDescription transportOut = messageCtx.getTransportOut();
		if (transportOut != null) {
			sender = transportOut.getSender();
		}

		if (sender != null) {
			sender.cleanup(messageCtx);
		}
	}

	/**
	 * Discards any duplicate RelatesTo elements within the MessageContext.
	 * 
	 * @param mc
	 * @param relates
	 */
	protected void removeDuplicateRelatesTo(MessageContext mc, RelatesTo[] relates) {
		// Keeps the first occurrence of each RelatesTo in its original order; later entries that
		// are equal or share the same value are dropped. For example, [A, B, A2] with A2's value
		// equal to A's becomes [A, B], trimmed from length 3 to 2.
		int insertPos = 0;
		RelatesTo[] newRelates = new RelatesTo[relates.length];
		RelatesTo current;
		for (int i = 0; i < relates.length; ++i) {
			current = relates[i];
			boolean found = false;
			// Only the insertPos entries kept so far are compared.
			for (int j = 0; j < newRelates.length && j < insertPos; ++j) {
				// Kept entries must have a non-null value for the value comparison.
				if (newRelates[j].equals(current) || newRelates[j].getValue().equals(current.getValue())) {
					found = true;
					break;
				}
			}
			if (!found) {
				newRelates[insertPos] = current;
				++insertPos;
			}
		}

		// trim the array in case we dropped some dupes
		if (newRelates.length != insertPos) {
			// Shrinks the array to the number of kept entries so no null slots reach the context.
			RelatesTo[] trimmedRelates = new RelatesTo[insertPos];
			System.arraycopy(newRelates, 0, trimmedRelates, 0, insertPos);
			newRelates = trimmedRelates;
		}

		// Replaces the context's relationships with the deduplicated array.
		mc.setRelationships(newRelates);
	}

	/**
	 * Marks a fault response by setting <code>SENDING_FAULT</code>, so that it will throw an
	 * <code>AxisFault</code> when it is handled, and copies the HTTP status to the OUT message context.
	 * 
	 * @param synapseOutMsgCtx
	 *            the message context as provided by the synapse OUT message context
	 * @param responseCtx
	 *            the message context as it is received
	 */
	protected void detectFaultResponse(org.apache.synapse.MessageContext synapseOutMsgCtx, MessageContext responseCtx) {

		// A body counts as a fault when it has a SOAP Fault or its first element is named
		// Exception; a missing envelope or body is never a fault.
		SOAPEnvelope envelope = responseCtx.getEnvelope();

		boolean isFaultResponse = false;
		if (envelope != null) {
			SOAPBody body = envelope.getBody();
			if (body != null) {
				SOAPFault fault = body.getFault();
				isFaultResponse = (fault != null);
				if (!isFaultResponse) {
					// checking for the REST Exception element
					OMElement omFaultE = body.getFirstElement();
					if (omFaultE != null) {
						String lName = omFaultE.getLocalName();
						isFaultResponse = "Exception".equals(lName);
					}
				}

				if (isFaultResponse) {
					// handleMessage reads this flag to decide whether to raise an AxisFault.
					responseCtx.setProperty("SENDING_FAULT", true);
					try {
						// setting the SOAP Envelope as well.
						synapseOutMsgCtx.setProperty("$NATIVE_PROVIDER_ERROR", envelope);
					} catch (Exception e) {
						// A failure to store the envelope is only traced and does not stop fault
						// marking.
						if (LOG_RES.logger().isTraceEnabled()) {
							AxisService axisService = responseCtx.getAxisService();
							String sName = VersioningUtils.getServiceNameWithVersion(axisService);
							LOG_RES.logger().trace("0050.0067", new Object[] { sName, e.getMessage() }, e);
						}
					}

					// including the HTTP status code and message as received
					// from the native service
					org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();
					// The OUT context must be an Axis2MessageContext; its Axis2 context, the
					// original request, receives the back end's status code and message.
					msgCtx.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE,
							responseCtx.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));
					msgCtx.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE,
							responseCtx.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));
				}
			}
		}
	}
}

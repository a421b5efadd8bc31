/*
 * Receives asynchronous responses from back-end calls made through Synapse and routes each one
 * back into mediation as the reply to the original inbound request. receive takes the correlation
 * ID from the WS-Addressing RelatesTo or a POX property and looks up the callback that addCallback
 * stored under that ID in a shared synchronized map, so registration must happen before the
 * response arrives. handleMessage then caches eligible virtual service results and flags fault
 * responses. Faults are thrown as AxisFault when the Synapse fault stack holds handlers; other
 * responses take on the original request's transport, security and addressing state and are
 * injected into the Synapse environment. Transport cleanup runs after every receive.
 */
package com.zallador.pg.axis2;

import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPFault;
import org.apache.axiom.soap.SOAPFaultReason;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.axiom.soap.SOAPHeaderBlock;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingConstants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.ServerContextInformation;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.AsyncCallback;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.SOAPUtils;
import org.apache.synapse.core.axis2.SynapseCallbackReceiver;
import org.apache.synapse.endpoints.Endpoint;

/**
 * addCallback is overridden, so registrations land in this class's own map, and receive reads only
 * that map.
 */
public class PGSynapseCallbackReceiver extends SynapseCallbackReceiver {
   /** Logging facility */
   protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGSynapseCallbackReceiver.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
   /** The logger */
   protected static final WmJournalLogger logger = LOG_RES.logger();
   
    /**
     * Keyed by the outgoing message ID. The synchronized wrapper makes each put, get and remove
     * atomic across threads. receive only reads entries, and only removeCallback drops them.
     */
    private Map<String, AxisCallback> callbackStore = Collections.synchronizedMap(new HashMap<String, AxisCallback>());

    /**
     * Passes the configuration and server context to the superclass unchanged.
     */
    public PGSynapseCallbackReceiver(PGConfiguration synCfg, ServerContextInformation serverCtxInfo) {
        super(synCfg, serverCtxInfo);
    }
    
    /**
     * A second registration under the same message ID replaces the earlier callback.
     */
    @Override
    public void addCallback(String MsgID, AxisCallback callback) {
        callbackStore.put(MsgID, callback);
    }

    /**
     * Returns the removed callback, or null when nothing was stored under that ID.
     */
    public AxisCallback removeCallback(String MsgID) {
        return callbackStore.remove(MsgID);
    }

    /**
     * The correlation ID comes from options.getRelatesTo() when one is set. Otherwise
     * synapse.RelatesToForPox is used, but only when there is no Sandesha2 sequence key. When no
     * ID is found, a warning is logged unless the response is flagged SC_ACCEPTED.
     */
    public void receive(MessageContext messageCtx) throws AxisFault {
        String messageID = null;

        // Runs first, so the back-end SOAP header is already gone before the relationships are
        // deduplicated and before handleMessage sees the envelope.
        handleNativeServiceResponseHeaders(messageCtx);

        if (messageCtx.getOptions() != null && messageCtx.getOptions().getRelatesTo() != null) {
            Options options = messageCtx.getOptions();
            if (options != null) {
                RelatesTo relatesTo = options.getRelatesTo();
                if (relatesTo != null) messageID = relatesTo.getValue();
            }
        } else if (messageCtx.getProperty("Sandesha2SequenceKey") == null) {
            messageID = (String) messageCtx.getProperty("synapse.RelatesToForPox");
        }

        try {
            if (messageID != null) {

                AxisCallback callback = callbackStore.get(messageID);
                RelatesTo[] relates = messageCtx.getRelationships();

                // Deduplication runs only when there are at least two relationships.
                if (relates != null && relates.length > 1) {
                    removeDuplicateRelatesTo(messageCtx, relates);
                }
                if (callback != null) {
                    // The stored callback must be an AsyncCallback, because its Synapse out
                    // context is the request this response answers.
                    handleMessage(messageCtx, ((AsyncCallback) callback).getSynapseOutMsgCtx());
                } else {
                    logger.warn("0050.0023", messageID);
                }
            } else if (!messageCtx.isPropertyTrue("SC_ACCEPTED") ) {
                logger.warn("0050.0024");
            }
        } finally {
            // Runs even when handleMessage throws, so the sender's per-message resources are
            // released on both paths.
            cleanupTransport(messageCtx);
        }
    }

    // Detaches the SOAP header of the response when a security policy is enforced inbound or enabled outbound
    private void handleNativeServiceResponseHeaders(MessageContext messageCtx) {
        Object isOutboundPolicyEnabledProp = messageCtx.getProperty("isOutboundSecurityPolicyEnabled");
        boolean isOutboundPolicyEnabled = false;
        if (isOutboundPolicyEnabledProp != null) {
            // The property must hold a Boolean, because the cast fails on any other type.
            isOutboundPolicyEnabled = (Boolean) isOutboundPolicyEnabledProp;
        }

        boolean isSecurityPolicyEnforcedForInbound = messageCtx.isEngaged("rampart");
        SOAPHeader header = messageCtx.getEnvelope().getHeader();
        // Example: with rampart engaged the header is detached whatever the outbound flag says.
        // With rampart not engaged and the flag true it is also detached. With rampart not engaged
        // and the flag false or absent the header is kept.
        if (header != null && (isSecurityPolicyEnforcedForInbound || (!isSecurityPolicyEnforcedForInbound && isOutboundPolicyEnabled)))
            header.detach();
    }

    /**
     * Caching runs on the raw back-end response, before any fault or SOAP conversion.
     * detectFaultResponse must come before the SENDING_FAULT read below, because it is what sets
     * that property.
     */
    protected void handleMessage(MessageContext response, org.apache.synapse.MessageContext synapseOutMsgCtx) throws AxisFault {
        cacheServiceResultIfEnabled(response);
        detectFaultResponse(synapseOutMsgCtx, response);

        // MTOM wins over SwA: only one of the two flags is ever set.
        if (response.isDoingMTOM()) response.setProperty("enableMTOM", Boolean.valueOf(true));
        else if (response.isDoingSwA()) response.setProperty("enableSwA", Boolean.valueOf(true));

        Object o = response.getProperty("SENDING_FAULT");
        if (o != null && Boolean.TRUE.equals(o)) {
            Exception e = null;
            // A fault is thrown only when the out context's fault stack holds handlers. With an
            // empty stack the fault response is neither thrown nor injected.
            Stack faultStack = synapseOutMsgCtx.getFaultStack();

            if (faultStack != null && !faultStack.isEmpty()) {
                SOAPEnvelope envelope = response.getEnvelope();
                if (envelope != null) {
                    SOAPFault fault = envelope.getBody().getFault();
                    if (fault != null) {
                        // The exception attached to the SOAP fault is preferred. The fault reason
                        // text is the fallback.
                        e = fault.getException();
                        if (e == null) {
                            SOAPFaultReason reason = fault.getReason();
                            if (reason != null) e = new Exception(reason.getText());
                        }
                    } else if (response.isDoingREST()) {
                        // For REST, a fault is a body whose first element is named Exception,
                        // matching the test in detectFaultResponse.
                        OMElement omFaultE = envelope.getBody().getFirstElement();
                        if (omFaultE != null && "Exception".equals(omFaultE.getLocalName())) {
                            e = new Exception(omFaultE.getText());
                        }
                    }

                    if (e != null) {
                        if (logger.isTraceEnabled()) {
                            logger.trace("0050.0206", new Object[]{e.getMessage()}, e);
                        } else {
                            logger.debug("0050.0206", new Object[]{e.getMessage()});
                        }
                        // The AxisFault leaves receive after cleanupTransport has run in its
                        // finally block.
                        throw new AxisFault(e.getMessage(), e);
                    }
                }
            }
        } else {
            Stack faultStack = synapseOutMsgCtx.getFaultStack();
            // Only an Endpoint on top of the stack is popped. Handlers below it stay in place for
            // faults raised while the response is mediated.
            if (faultStack != null && !faultStack.isEmpty() && (faultStack.peek() instanceof Endpoint)) faultStack.pop();

            if (logger.isTraceEnabled()) {
                // A missing To address is logged as an empty string.
                String to = response.getTo() == null ? "" : response.getTo().getAddress();
                logger.trace("0050.0200",
                        new Object[]{to, response.getSoapAction(), response.getWSAAction()});

                String[] cids = response.getAttachmentMap().getAllContentIDs();
                if (cids != null && cids.length > 0) {
                    for (int i = 0; i < cids.length; i++) {
                        logger.trace("0050.0201", new Object[]{cids[i]});
                    }
                }
            }

            // The out context must be a PGAxis2MessageContext. Its Axis2 context is the original
            // inbound request, whose operation and transports the response reuses.
            MessageContext origAxis2InMsgCtx = ((PGAxis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();

            // Rebinds the back-end response as the server-side Out message of the original
            // operation, so it is written back over the client's inbound transport.
            response.setServiceContext(null);
            response.setOperationContext(origAxis2InMsgCtx.getOperationContext());
            response.setAxisMessage(origAxis2InMsgCtx.getAxisOperation().getMessage("Out"));
            response.setServerSide(true);
            response.setProperty("synapse.isresponse", Boolean.TRUE);
            // TRANSPORT_OUT and OutTransportInfo carry the client connection. RECV_RESULTS, the
            // two JAAS subjects and is.currentUser carry the caller's state.
            response.setProperty("TRANSPORT_OUT", origAxis2InMsgCtx.getProperty("TRANSPORT_OUT"));
            response.setProperty("OutTransportInfo", origAxis2InMsgCtx.getProperty("OutTransportInfo"));
            response.setProperty("RECV_RESULTS", origAxis2InMsgCtx.getProperty("RECV_RESULTS"));
            response.setProperty("sin.jaas.msg.subject", origAxis2InMsgCtx.getProperty("sin.jaas.msg.subject"));
            response.setProperty("sin.jaas.transport.subject", origAxis2InMsgCtx.getProperty("sin.jaas.transport.subject"));
            response.setProperty("is.currentUser", origAxis2InMsgCtx.getProperty("is.currentUser"));
            response.setTransportIn(origAxis2InMsgCtx.getTransportIn());
            response.setTransportOut(origAxis2InMsgCtx.getTransportOut());
            response.setDoingREST(origAxis2InMsgCtx.isDoingREST());
            Boolean isAddressingAddedByEsb = (Boolean)origAxis2InMsgCtx.getProperty("isAddressingHeadersAddedByESB");
           // Copied only when present, so an absent flag does not put a null on the response.
           if(isAddressingAddedByEsb != null) {
                response.setProperty("isAddressingHeadersAddedByESB", isAddressingAddedByEsb);
            }

            // Example: the client sent SOAP 1.1 and the back end answered in SOAP 1.2, so the
            // response is converted to 1.1. REST requests are never converted.
            if (!(origAxis2InMsgCtx.isDoingREST()) && origAxis2InMsgCtx.isSOAP11() != response.isSOAP11()) {
                if (origAxis2InMsgCtx.isSOAP11()) {
                    SOAPUtils.convertSOAP12toSOAP11(response);
                } else {
                    SOAPUtils.convertSOAP11toSOAP12(response);
                }
            }

            // Replaces the back-end relationships with a single RelatesTo that points at the
            // client's original message ID, when it has one.
            if (origAxis2InMsgCtx.getMessageID() != null)
                response.setRelationships(new RelatesTo[]{new RelatesTo(origAxis2InMsgCtx.getMessageID())});

            response.setReplyTo(origAxis2InMsgCtx.getReplyTo());
            response.setFaultTo(origAxis2InMsgCtx.getFaultTo());
            
            // IGNORE_SC_ACCEPTED on the request becomes FORCE_SC_ACCEPTED, set as the string
            // "true", on the response.
            if(origAxis2InMsgCtx.isPropertyTrue("IGNORE_SC_ACCEPTED")) {
                response.setProperty("FORCE_SC_ACCEPTED", "true");
            }

            // Runs before the response is wrapped, so axis2.inMsgContext is already on the Axis2
            // context the new Synapse context wraps.
            setEnviForResponseSecurityPolicyHandling(response);

            // Both casts require the PG configuration and environment types. The new context
            // shares them with the out context.
            PGAxis2MessageContext synapseInMessageContext = new PGAxis2MessageContext(response,
                    (PGConfiguration) synapseOutMsgCtx.getConfiguration(), (PGSynapseEnvironment) synapseOutMsgCtx.getEnvironment());

            synapseInMessageContext.setResponse(true);
            // The WS-Addressing anonymous address sends the reply back on the connection the
            // client is waiting on.
            synapseInMessageContext.setTo(new EndpointReference(AddressingConstants.Final.WSA_ANONYMOUS_URL));
            synapseInMessageContext.setTracingState(synapseOutMsgCtx.getTracingState());

            // Every property set on the request path is copied under the same key, overwriting any
            // value of that key already on the new context.
            Iterator iter = synapseOutMsgCtx.getPropertyKeySet().iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                synapseInMessageContext.setProperty((String) key, synapseOutMsgCtx.getProperty((String) key));
            }

            try {
                // Runs response mediation. Only SynapseException is caught; any other exception
                // propagates to receive.
                synapseOutMsgCtx.getEnvironment().injectMessage(synapseInMessageContext);
            } catch (SynapseException syne) {
                logger.debug("0050.0203", new Object[]{syne.getCause()},syne.getCause());
                SOAPHeader soapHeader = ((Axis2MessageContext) synapseInMessageContext).getAxis2MessageContext().getEnvelope().getHeader();
                if (soapHeader != null) {
                    Iterator iter2 = soapHeader.getChildren();
                    while (iter2.hasNext()) {
                        Object obj = iter2.next();
                        if (!(obj instanceof SOAPHeaderBlock)) {
                            // Drop header children that are not SOAP header blocks
                            iter2.remove();
                        }
                    }
                }
                // The response's failure reason is copied to the outbound Axis2 context only when
                // that context has none yet, so the first recorded reason is kept.
                MessageContext inMsgCtx = ((Axis2MessageContext) synapseInMessageContext).getAxis2MessageContext();
                Exception failureReason = inMsgCtx.getFailureReason();
                MessageContext outMsgCtx = ((Axis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();
                if (failureReason != null && outMsgCtx.getFailureReason() == null) {
                    outMsgCtx.setFailureReason(failureReason);
                }
                Stack stack = synapseInMessageContext.getFaultStack();
                Exception e = null;
                // The cause is passed on when it is an Exception. When it is null or an Error, the
                // SynapseException itself is used.
                if (syne.getCause() instanceof Exception) {
                    e = (Exception) syne.getCause();
                } else {
                    e = syne;
                }
                // The top fault handler is popped and handles the fault. With an empty stack the
                // error is only logged.
                if (stack != null && !stack.isEmpty()) {
                    FaultHandler fh = (FaultHandler) stack.pop();
                    fh.handleFault(synapseInMessageContext, e);
                } else {
                    logger.error("0050.0025", syne.getMessage());
                }
            }
        }
    }

    /**
     * Does nothing without InboundMessageContext. Otherwise it copies the header blocks saved as
     * incomingSoapHeader into the inbound envelope's header and exposes that inbound context on
     * the response as axis2.inMsgContext.
     */
    private void setEnviForResponseSecurityPolicyHandling(MessageContext response) {
        MessageContext incomingCtx = (MessageContext) response.getProperty("InboundMessageContext");
        if (incomingCtx != null) {
            Object soapHeadersProp = incomingCtx.getProperty("incomingSoapHeader");
            OMElement soapHeaders = null;
            if (soapHeadersProp != null)
                soapHeaders = (OMElement) soapHeadersProp;

            SOAPHeader header = incomingCtx.getEnvelope().getHeader();
            if (header == null) {
                SOAPFactory fac = (SOAPFactory) incomingCtx.getEnvelope().getOMFactory();
                // The header is created with the inbound envelope as its parent, so the blocks
                // added below land in that envelope.
                header = fac.createSOAPHeader(incomingCtx.getEnvelope());
            }

            if (soapHeaders != null) {
                Iterator headerBlocksItr = soapHeaders.getChildElements();
                while (headerBlocksItr.hasNext()) {
                    OMElement child = (OMElement) headerBlocksItr.next();
                    // Each block is cloned, so the saved incomingSoapHeader element keeps its own
                    // children.
                    header.addChild(child.cloneOMElement());
                }
            }

            response.setProperty("axis2.inMsgContext", incomingCtx);

        }
    }
    
    @SuppressWarnings("unchecked")
    private void cacheServiceResultIfEnabled(MessageContext responseMessageContext) throws AxisFault {
        boolean isSoapFault = false;

        Object CacheKeyObj = responseMessageContext.getProperty("pg.service.result.cache.key");
        if (CacheKeyObj != null) {
            Map HeadersMap = (Map) responseMessageContext.getProperty("TRANSPORT_HEADERS");

            String contentLengthStr = "";
            String JsonOutput = "";
            Object JsonOutputObj = responseMessageContext.getProperty("jsonString");
            if (JsonOutputObj != null) {
                JsonOutput = (String) JsonOutputObj;
            }

            // Getting "Content-Length" from headers if possible, otherwise from "jsonString" when it is available
            if (HeadersMap.get("Content-Length") != null) {
                contentLengthStr = (String) HeadersMap.get("Content-Length");
            } else {
                // Falls back to the byte length of jsonString in the platform default charset.
                // Without jsonString the length is "0".
                contentLengthStr = new String("" + JsonOutput.getBytes().length);
            }
            int payLoadSizeThreshold = (int) responseMessageContext.getProperty("Max_Payload_size");

            // Checking payload size threshold
            boolean payLoadthresholdHonoured = ((payLoadSizeThreshold == -1) || (Integer.parseInt(contentLengthStr) <= (payLoadSizeThreshold * 1024)));

            // The threshold is in kilobytes. Example: a threshold of 64 gives a limit of 65536
            // bytes, so a Content-Length of "70000" fails and "5000" passes. A threshold of -1
            // disables the limit. A non-numeric Content-Length throws NumberFormatException.
            if (payLoadthresholdHonoured) {
                String cache_Key = (String) CacheKeyObj;
                // The clusterManager bean is looked up on each call. Its default cache manager
                // supplies the MediatorServicesResultsCache.
                Clusterable clusterMgr = (Clusterable) com.zallador.pg.util.ConfigUtil.getInstance().getBean("clusterManager");


                Object virtualServiceName = responseMessageContext.getProperty("VirtualService_Name");
                if (virtualServiceName != null) {
                    Cache vsResultCache = clusterMgr.getDefaultCacheManager().getCache("MediatorServicesResultsCache");
                    // An existing entry is never overwritten, so the first cached response stays
                    // until it expires.
                    if (!vsResultCache.isKeyInCache(cache_Key)) {
                        ServiceResultPayloadUnit resultPayloadUnit = new ServiceResultPayloadUnit();
                        // First, populate values in the service result payload unit which are required for Virtual Service response reconstruction if that response will be come from cache
                        HashMap<String, Object> resultMap = new HashMap<String, Object>();

                        // Header entries are copied into a new map, so the cached map is separate
                        // from the response's own header map.
                        HashMap transportHeaders = new HashMap();
                        Set keys = HeadersMap.keySet();
                        for (Object key : keys) {
                            transportHeaders.put(key, HeadersMap.get(key));
                        }
                        resultMap.put("TRANSPORT_HEADERS", transportHeaders);
                        // Status code, status message and content type are stored so the response
                        // can be rebuilt from the cache.
                        resultMap.put(HTTPConstants.MC_HTTP_STATUS_CODE, responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
                        resultMap.put(HTTPConstants.MC_HTTP_STATUS_MESSAGE, responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                        resultMap.put("Content-Type", responseMessageContext.getProperty("ContentType"));

                        // Checking response criteria 
                        int responseCode = (int) responseMessageContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                        // The status code property must be an Integer. Example: 200 and 204
                        // qualify, while 304 and 500 do not.
                        boolean isSuccessfulResponse = (responseCode >= 200) && (responseCode < 300);

                        String contentType = (String) responseMessageContext.getProperty("ContentType");
                        boolean isXMLContent = false;
                        // Only a content type containing "application/xml" counts as XML. For
                        // example, "text/xml" takes the whole-envelope branch.
                        if (contentType != null && contentType.contains("application/xml")) {
                            isXMLContent = true;
                        }

                        if (responseMessageContext.getProperty("jsonString") != null) {
                            resultMap.put("jsonString", (String) responseMessageContext.getProperty("jsonString"));
                        }

                        if (responseMessageContext.getEnvelope() != null) {
                            // Non-XML responses store the whole serialized envelope. XML responses
                            // store only the first body element, and only when the body has one.
                            if (!isXMLContent) resultMap.put("SOAPEnvelope", responseMessageContext.getEnvelope().toString());
                            else if (responseMessageContext.getEnvelope().getBody() != null && responseMessageContext.getEnvelope().getBody().getFirstElement() != null) resultMap.put("SOAPEnvelope", responseMessageContext.getEnvelope().getBody().getFirstElement().toString());

                            // The fault check is a text search on the serialized envelope, and
                            // both substrings must appear.
                            String soapEnv = responseMessageContext.getEnvelope().toString();

                             //check again if the returned response from SOAP service is fault message               
                            isSoapFault = soapEnv.contains("Fault") && soapEnv.contains("faultcode");
                        }

                        resultPayloadUnit.setResultMap(resultMap);
                        resultPayloadUnit.setVirtualServiceName((String) virtualServiceName);

                        // The element is built before the response checks and is simply dropped
                        // when they reject it.
                        Element el = new Element(cache_Key, resultPayloadUnit);

                        // Setting Cache Element value Time to Live
                        Object ttlProp = responseMessageContext.getProperty("ServiceResultCacheElementTimeToLive");
                        if (ttlProp != null) {
                            // A result of 0 leaves the cache's default time to live in place.
                            // Example: "1d2h30m" gives 86400 + 7200 + 1800 = 95400 seconds.
                            int ttl = convertTtlToSeconds((String) ttlProp);
                            if (ttl > 0) {
                                el.setTimeToLive(ttl);
                            }
                        }

                        // It should check if it is not fault message and it is successful response,
                        // to ensure that it will not cache error responses. 
                        if (!(isSoapFault) && isSuccessfulResponse) {
                            Object httpMethodProp = responseMessageContext.getProperty("HTTP_METHOD_OBJECT");
                            String httpMethod = "";
                            // The property may hold a commons-httpclient HttpMethod, whose name is
                            // read, or a String. When it is absent, the empty method string never
                            // matches GET.
                            if (httpMethodProp != null) {
                                // Axis2's HTTP sender keeps its commons-httpclient method object under this name
                                httpMethod = httpMethodProp instanceof org.apache.commons.httpclient.HttpMethod
                                        ? ((org.apache.commons.httpclient.HttpMethod) httpMethodProp).getName() : (String) httpMethodProp;
                            }
                            boolean isGetMethod = (httpMethod.equalsIgnoreCase("GET"));

                            // REST responses are only cached for GET requests
                            if (responseMessageContext.isDoingREST() && !isGetMethod) {
                                // A REST response to a non-GET request returns without caching.
                                // SOAP responses are cached whatever the method.
                                return;
                            }
                            vsResultCache.put(el);
                            if (logger.isDebugEnabled()) {
                                logger.debug("0050.0672", new Object[] { responseMessageContext.getProperty("VirtualService_Name") });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses d, h and m parts in that order, and any unit that is missing counts as zero. Example
     * "2d5m": splitting on d gives "2" and "5m", so days is 2 and the rest is "5m". There is no h,
     * and splitting on m gives 5, for a total of 172800 + 300 = 172900. The days part is not
     * trimmed, while the hours and minutes parts are. A non-numeric part throws
     * NumberFormatException.
     */
    private int convertTtlToSeconds(String ttl) {
        int ttlInsecs = 0;
        int noOfDays = 0;
        int noOfhours = 0;
        int minutes = 0;
        String tempVal = ttl;
        if (ttl.contains("d")) {
            String[] days = ttl.split("d");
            noOfDays = Integer.parseInt(days[0]);
            if (days.length > 1) {
                tempVal = days[1];
            }
        }
        if (tempVal.contains("h")) {
            String[] hours = tempVal.split("h");
            noOfhours = Integer.parseInt(hours[0].trim());
            if (hours.length > 1) {
                tempVal = hours[1];
            }
        }
        if (tempVal.contains("m")) {
            String[] mins = tempVal.split("m");
            minutes = Integer.parseInt(mins[0].trim());
        }

        ttlInsecs = (((noOfDays * 24) * 60) * 60) + ((noOfhours * 60) * 60) + (minutes * 60);
        return ttlInsecs;
    }

    /**
     * Asks the transport-out sender to release its resources for this message. Does nothing when
     * there is no transport out or no sender.
     */
    protected void cleanupTransport(MessageContext messageCtx) throws AxisFault {
        TransportSender sender = null;
        if (messageCtx.getTransportOut() != null)
            sender = messageCtx.getTransportOut().getSender();

        if (sender != null)
            sender.cleanup(messageCtx);
    }

    /**
     * Keeps the first of each group of relationships that are equal or share the same value, and
     * preserves their order. Example: A, B, then A2 with A's value gives A, B.
     */
    protected void removeDuplicateRelatesTo(MessageContext mc, RelatesTo[] relates) {
        int insertPos = 0;
        RelatesTo[] newRelates = new RelatesTo[relates.length];
        for (RelatesTo current : relates) {
            boolean found = false;
            // Only the first insertPos slots are filled, so the scan stops there and never reaches
            // a null slot.
            for (int j = 0; j < newRelates.length && j < insertPos; j++) {
                if (newRelates[j].equals(current) || newRelates[j].getValue().equals(current.getValue())) {
                    found = true;
                    break;
                }
            }
            if (!found)
                newRelates[insertPos++] = current;
        }

        // The trimmed array's length is the number of relationships kept.
        final RelatesTo[] trimmedRelates = new RelatesTo[insertPos];
        System.arraycopy(newRelates, 0, trimmedRelates, 0, insertPos);
        mc.setRelationships(trimmedRelates);
    }

    /**
     * A response is a fault when its body holds a SOAP Fault or its first element is named
     * Exception. For a fault it sets SENDING_FAULT, stores the envelope as $NATIVE_PROVIDER_ERROR
     * and copies the HTTP status onto the outbound Axis2 context. A non-fault response is left
     * untouched.
     */
    protected void detectFaultResponse(org.apache.synapse.MessageContext synapseOutMsgCtx, MessageContext responseCtx) {
        SOAPEnvelope envelope = responseCtx.getEnvelope();
        boolean isFaultResponse = false;

        if (envelope != null) {
            SOAPBody body = envelope.getBody();

            if (body != null) {
                SOAPFault fault = body.getFault();
                isFaultResponse = (fault != null);

                if (!isFaultResponse) {
                    OMElement omFaultE = body.getFirstElement();
                    isFaultResponse = (omFaultE != null && "Exception".equals(omFaultE.getLocalName()));
                }

                if (isFaultResponse) {
                    // Mark the response as a fault so that handleMessage takes the fault path
                    responseCtx.setProperty("SENDING_FAULT", Boolean.TRUE);
                    // A failure to store the envelope is only traced, so the status copy below
                    // still runs.
                    try {
                        synapseOutMsgCtx.setProperty("$NATIVE_PROVIDER_ERROR", envelope);
                    } catch (Exception e) {
                        if (LOG_RES.logger().isTraceEnabled()) {
                            AxisService axisService = responseCtx.getAxisService();
                            String sName = VersioningUtils.getServiceNameWithVersion(axisService);
                            LOG_RES.logger().trace("0050.0067", new Object[]{sName, e.getMessage()}, e);
                        }
                    }
                    // The out context must be an Axis2MessageContext. Its status properties then
                    // carry the back-end status on the request side.
                    MessageContext msgCtx = ((Axis2MessageContext) synapseOutMsgCtx).getAxis2MessageContext();
                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
                            responseCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
                    msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                            responseCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                }
            }
        }
    }

}

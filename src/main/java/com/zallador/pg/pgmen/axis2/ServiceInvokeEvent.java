/*
 * Records one gateway service invocation as a serializable event: the service, version and
 * consumer identity, an invocation id, fault details, and four timestamps for request in, request
 * out, response in and response out. The timestamp setters also advance a State lifecycle, and
 * PUBLISHED, once reached, is kept. Durations are derived from pairs of timestamps, where -1 means
 * unset. An event can be printed as a readable report by dump, or flattened to one pipe-separated
 * line by assembleEventString and rebuilt by disassembleEventString, which reads the fields in the
 * same order. A second group of members carries API-facing aliases, headers, payloads and a list
 * of external calls, and setLoggingPolicyDetails reads cached logging policy actions for the
 * event's runtime scope to set payload-storage flags.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.util.IUuidStringGenerator;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.pgmen.util.JavaUuidStringGenerator;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.codec.Base64;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;

/**
 * Java serialization drops the transient members (the fault exception, the id generator and the
 * binary message), so a deserialized event keeps the fault text and trace strings but has a null
 * fault reason, and it looks up its id generator again on first use.
 */
public class ServiceInvokeEvent implements Serializable {
    private static final long serialVersionUID = 0x2L;

    // Instance members
    private String collectionKey = null;
    /**
     * When this is non-null it owns the collection key: getCollectionKey reads the key from it,
     * and setCollectionKey replaces it instead of writing the plain collectionKey field.
     */
    private ClientDetails clientDetails = null;

    /**
     * A single static logger is shared by every instance and by the static parsing, encoding and
     * fault-building helpers.
     */
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            ServiceInvokeEvent.class,
            PGLoggingResources.LoggingFacility.MEN_RUNTIME);

    public static final String CONTEXT_KEY = "com.sag.pg.metrics.event";
    /**
     * reset and softReset put these values back as the consumer name and consumer id.
     */
    public static final String UNKNOWN_CONSUMER = "unknown";
    public static final String UNKNOWN_CONSUMER_ID = "unknown";
    /**
     * Marks a timestamp as unset. filterIncomingMillis maps every non-positive input to it, and
     * calcElapsedMillis treats it as missing and yields 0.
     */
    private static final long DEFAULT_MILLIS = -1L;

    /**
     * setRequestInMillis, setRequestOutMillis, setResponseInMillis and setResponseOutMillis move
     * the event to REQUEST_RECV, REQUEST_SENT, RESPONSE_RECV and RESPONSE_SENT. LIMBO comes from
     * reset, and PUBLISHED comes from setStatePublished.
     */
    public enum State
    {
        LIMBO,
        REQUEST_RECV,
        REQUEST_SENT,
        RESPONSE_RECV,
        RESPONSE_SENT,
        PUBLISHED;
    }

    private String serviceName;
    private String serviceDisplayName;
    private String operationName;
    private String sourceName;
    private String consumerName;
    private String consumerIP;
    private String consumerId;
    private String partnerID;
    private String serviceVersion;
    private String invocationId;
    private String sessionId;
    private String username;
    private boolean serviceFault;
    private boolean processingFault;
    private State state;

    /**
     * Transient, so it is lost on serialization. faultMessage and faultTrace keep the text taken
     * from it.
     */
    private transient Exception faultReason;
    private String faultCode;
    private String faultMessage;
    private String faultTrace;

    /**
     * Epoch-style millisecond values, or DEFAULT_MILLIS when unset. They start at -1 through
     * reset, and the copy constructor takes them straight from its source.
     */
    private long reqIn;
    private long respIn;
    private long reqOut;
    private long respOut;

    public String getPartnerID() {
        return partnerID;
    }

    public void setPartnerID(String partnerID) {
        this.partnerID = partnerID;
    }

    private String requestPayload = null;
    private String responsePayload = null;

    private int totalDataSize=0;
    private String targetEPR = null;
    /**
     * Resolved lazily by getUuidGenerator. It is transient, so each deserialized copy resolves it
     * again.
     */
    private transient IUuidStringGenerator idGen = null;

    /**
     * reset runs first so every default is in place, including a freshly generated invocation id,
     * before the name and version are stored.
     */
    public ServiceInvokeEvent(String inServiceName, String version)
    {
        reset();
        setServiceName(inServiceName);
        setServiceVersion(version);
    }

    /**
     * reset has already generated an id. The supplied invocationId then replaces it, so a caller
     * can carry an existing id across events.
     */
    public ServiceInvokeEvent(String inServiceName, String version,
            String invocationId) {
        this(inServiceName, version);
        setInvocationId(invocationId);
    }

    /**
     * Does not call reset. Only the fields set below are copied, so members such as consumer name,
     * version, payloads and headers start at Java defaults (null, false or 0) in the copy.
     */
    public ServiceInvokeEvent (ServiceInvokeEvent inEvent)
    {
        if (inEvent == null)
        {
            throw new IllegalArgumentException ("can't copy null event!");
        }

        setServiceName(inEvent.getServiceName());
        setOperationName(inEvent.getOperationName());
        // clientDetails is still null at this point, so the key goes into the plain field. The
        // source's getCollectionKey has already fallen back to the service name when its own key
        // was empty, so the copy stores that name as its key.
        setCollectionKey(inEvent.getCollectionKey());
        setSourceName(inEvent.getSourceName());
        setUsername(inEvent.getUsername());
        setServiceFault(inEvent.isServiceFault());
        setProcessingFault(inEvent.isProcessingFault());
        // faultMessage and faultTrace are still null here, so setFaultReason fills them from the
        // exception. The next three setters then overwrite them with the source's exact values.
        setFaultReason(inEvent.getFaultReason());
        setFaultCode(inEvent.getFaultCode());
        setFaultMessage(inEvent.getFaultMessage());
        setFaultStackTrace(inEvent.getFaultStackTrace());
        // Assigned directly rather than through setState, so a copy of a PUBLISHED event is also
        // PUBLISHED.
        state = inEvent.getState();
        setInvocationId (inEvent.getInvocationId());
        setPartnerID(inEvent.getPartnerID());

        // The fields are assigned directly rather than through the millis setters, so the copied
        // state is not pushed forward by setState and values are not filtered a second time.
        reqIn = inEvent.getRequestInMillis();
        reqOut = inEvent.getRequestOutMillis();
        respIn = inEvent.getResponseInMillis();
        respOut = inEvent.getResponseOutMillis();
    }

    /**
     * Returns the event to a fresh LIMBO state with a new invocation id, so that one instance can
     * be reused for a new invocation. Service name, version, session, payloads, target and the
     * later API fields keep their values.
     */
    public void reset()
    {
        consumerName = UNKNOWN_CONSUMER;
        processingFault = false;
        serviceFault = false;
        clientDetails = null;
        collectionKey = null;

        faultReason = null;
        faultCode = null;
        faultMessage = null;
        faultTrace = null;

        state = State.LIMBO;

        respOut = ServiceInvokeEvent.DEFAULT_MILLIS;
        respIn = ServiceInvokeEvent.DEFAULT_MILLIS;
        reqOut = ServiceInvokeEvent.DEFAULT_MILLIS;
        reqIn = ServiceInvokeEvent.DEFAULT_MILLIS;

        // Calls the generator each time, so every reset yields a different id.
        setInvocationId ();
        consumerId = UNKNOWN_CONSUMER_ID;
        partnerID = null;
    }

    /**
     * Clears consumer and fault data for a new pass but keeps the timestamps, invocation id,
     * collection key and client details. State is assigned directly, so this also leaves
     * PUBLISHED.
     */
    public void softReset()
    {
        consumerName = UNKNOWN_CONSUMER;
        processingFault = false;
        serviceFault = false;


        faultReason = null;
        faultCode = null;
        faultMessage = null;
        faultTrace = null;

        state = State.REQUEST_RECV;

        consumerId = UNKNOWN_CONSUMER_ID;
        partnerID = null;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    void setServiceName(String inSvcName)
    {
        serviceName = inSvcName;
    }

    public String getOperationName()
    {
        return operationName;
    }

    public void setOperationName(String inOpName)
    {
        operationName = inOpName;
    }

    /**
     * The key comes from clientDetails when present, otherwise from the plain field. A null or
     * empty result falls back to the service name.
     */
    public String getCollectionKey()
    {
        String collectionKey = null;

        if (this.clientDetails == null) {
            collectionKey = this.collectionKey;
        } else {
            collectionKey = this.clientDetails.getCollectionKey();
        }

        // For example, with no client details and a collectionKey of "" on service "orders", this
        // returns "orders". With a key of "k1" it returns "k1".
        return CollectionUtils.eitherNullOrEmpty(collectionKey) ? getServiceName()
                : collectionKey;
    }

    /**
     * With client details present, a new ClientDetails is built from the old one's name, provider
     * and tenant together with the new key, and it replaces the held reference. The old object is
     * left unchanged.
     */
    public void setCollectionKey(String inKey) {
        if (this.clientDetails == null) {
            this.collectionKey = inKey;
        } else {
            ClientDetails new_details = new ClientDetails(
                    clientDetails.getName(), clientDetails.getProvider(),
                    inKey, clientDetails.getTenantID());

            this.clientDetails = new_details;
        }
    }

    public ClientDetails getClientDetails() {
        return this.clientDetails;
    }

    public void setClientDetails(ClientDetails clientDetails) {
        this.clientDetails = clientDetails;
    }


    public int getTotalDataSize() {
        return totalDataSize;
    }

    public void setTotalDataSize(int totalDataSize) {
        this.totalDataSize = totalDataSize;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getSourceName()
    {
        return sourceName;
    }

    public void setSourceName(String sourceName)
    {
        this.sourceName = sourceName;
    }

    public String getConsumerName()
    {
        return consumerName;
    }

    public void setConsumerName (String inConsumer)
    {
        consumerName = inConsumer;
    }

    public String getConsumerIP()
    {
        return consumerIP;
    }

    public void setConsumerIP (String ipAddr)
    {
        consumerIP = ipAddr;
    }

    public String getConsumerId()
    {
        return consumerId;

    }
    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

    /**
     * The id is created lazily if it is still null, so callers never see null here as long as a
     * generator can be obtained.
     */
    public String getInvocationId()
    {
        if (invocationId == null)
        {
            setInvocationId ();
        }

        return invocationId;
    }

    /**
     * Package-private. It is used by reset, and by getInvocationId when the id is missing.
     */
    void setInvocationId ()
    {
        setInvocationId(generateIdString());
    }

    private void setInvocationId (String inId)
    {
        invocationId = inId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setSessionId (String id)
    {
        sessionId = id;
    }

    public String getRequestPayload()
    {
        return requestPayload;
    }

    public void setRequestPayload (String payload)
    {
        requestPayload = payload;
    }

    public String getResponsePayload()
    {
        return responsePayload;
    }

    public void setResponsePayload (String payload)
    {
        responsePayload = payload;
    }

    public String getTargetEPR()
    {
        return targetEPR;
    }

    public void setTargetEPR (String target)
    {
        targetEPR = target;
    }

    public boolean isServiceFault()
    {
        return serviceFault;
    }

    public void setServiceFault (boolean inFlag)
    {
        serviceFault = inFlag;
    }

    public boolean isProcessingFault()
    {
        return processingFault;
    }

    public void setProcessingFault (boolean inFlag)
    {
        processingFault = inFlag;
    }

    public Exception getFaultReason()
    {
        return faultReason;
    }

    /**
     * The message and trace are taken from the exception only when they are null or empty, so text
     * set earlier is kept. For example, with faultMessage "timeout" already set, a new exception
     * only fills in the trace.
     */
    public void setFaultReason (Exception inExcept)
    {
        faultReason = inExcept;

        if (inExcept != null)
        {
           if (faultMessage == null || faultMessage.length() == 0)
           {
               setFaultMessage(inExcept);
           }

           if (faultTrace == null || faultTrace.length() == 0)
           {
               setFaultStackTrace(inExcept);
           }
        }
    }

    public String getFaultCode()
    {
        return faultCode;
    }

    public void setFaultCode (String inFaultCode)
    {
        faultCode = inFaultCode;
    }

    public String getFaultMessage()
    {
        return faultMessage;
    }

    public void setFaultMessage(String inFaultMessage)
    {
        faultMessage = inFaultMessage;
    }

    public void setFaultMessage (Exception inExcept)
    {
        if (inExcept == null)
        {
            setFaultMessage((String)null);
        }
        else
        {
            // getLocalizedMessage can return null, and in that case the fault message becomes
            // null.
            setFaultMessage (inExcept.getLocalizedMessage());
        }
    }

    public String getFaultStackTrace()
    {
        return faultTrace;
    }

    public void setFaultStackTrace (String inFaultTrace)
    {
        faultTrace = inFaultTrace;
    }

    /**
     * Stored as a single flat string built by traceToString. A null array gives "".
     */
    public void setFaultStackTrace (StackTraceElement[] inFaultTrace)
    {
        faultTrace = traceToString (inFaultTrace);
    }

    /**
     * A null exception clears the trace to "" rather than to null, because it goes through
     * traceToString.
     */
    public void setFaultStackTrace (Exception inExcept)
    {
        if (inExcept == null)
        {
            setFaultStackTrace((StackTraceElement[])null);
        }
        else
        {
            setFaultStackTrace(inExcept.getStackTrace());
        }
    }

    public State getState()
    {
        return state;
    }

    // Once published, the state no longer changes
    protected void setState(State inState)
    {
        // Only reset, softReset and the copy constructor assign state directly, so they are the
        // only ways an event leaves PUBLISHED.
        if (State.PUBLISHED != this.state)
            this.state = inState;
    }

    public void setStatePublished() {
        setState(ServiceInvokeEvent.State.PUBLISHED);
    }

    /**
     * These predicates test only the current state. RESPONSE_SENT has no predicate of its own.
     */
    public boolean requestInProgress()
    {
        return getState() == State.REQUEST_RECV;
    }

    public boolean responseInProgress()
    {
        return getState() == State.RESPONSE_RECV;
    }

    public boolean awaitingTargetResponse()
    {
        return getState() == State.REQUEST_SENT;
    }

    public boolean invocationComplete()
    {
        return getState() == State.PUBLISHED;
    }

    public boolean notInUse()
    {
        return getState() == State.LIMBO;
    }

    public long getRequestInMillis()
    {
        return reqIn;
    }

    /**
     * The value is filtered first, so 0 or a negative number is stored as -1. The state still
     * advances even when the time is unset.
     */
    public void setRequestInMillis (long inMillis)
    {
        reqIn = filterIncomingMillis(inMillis);
        setState(State.REQUEST_RECV);
    }

    public long getRequestOutMillis()
    {
        return reqOut;
    }

    public void setRequestOutMillis(long inMillis)
    {
        reqOut = filterIncomingMillis(inMillis);
        setState (State.REQUEST_SENT);
    }

    public long getResponseInMillis()
    {
        return respIn;
    }

    public void setResponseInMillis(long inMillis)
    {
        respIn = filterIncomingMillis(inMillis);
        setState (State.RESPONSE_RECV);
    }

    public long getResponseOutMillis()
    {
        return respOut;
    }

    public void setResponseOutMillis (long inMillis)
    {
        respOut = filterIncomingMillis(inMillis);
        setState (State.RESPONSE_SENT);
    }

    /**
     * Measured from request in to response out. For example, in=1000 and out=1310 gives 310. If
     * either value is -1, the result is 0.
     */
    public long getTotalElapsedMillis()
    {
        return calcElapsedMillis(getRequestInMillis(), getResponseOutMillis());
    }

    public long getRequestElapsedMillis()
    {
        return calcElapsedMillis(getRequestInMillis(), getRequestOutMillis());
    }

    public long getResponseElapsedMillis()
    {
        return calcElapsedMillis(getResponseInMillis(),
                getResponseOutMillis());
    }

    /**
     * Measured from request out to response in, the time spent waiting on the target. For example,
     * out=1130 and in=1400 gives 270.
     */
    public long getProviderRoundTripMillis()
    {
        return calcElapsedMillis(getRequestOutMillis(), getResponseInMillis());
    }

    /**
     * Sums the two gateway-side segments. Request 1000→1030 gives 30 and response 1400→1410 gives
     * 10, so the result is 40, while the total for the same event is 410.
     */
    public long getLocalProcessingElapsedMillis()
    {
        long reqMillis =
            calcElapsedMillis(getRequestInMillis(), getRequestOutMillis());
        long respMillis =
            calcElapsedMillis(getResponseInMillis(), getResponseOutMillis());

        return reqMillis + respMillis;
    }


    /**
     * Any value of zero or below becomes DEFAULT_MILLIS, so 0 and -5 are both stored as -1.
     */
    private long filterIncomingMillis (long inMillis)
    {
        long outMillis =
            inMillis > 0L
                ? inMillis
                : ServiceInvokeEvent.DEFAULT_MILLIS;

        return outMillis;
    }

    /**
     * Returns 0 rather than a negative number when either end is unset or the stop is not after
     * the start. For example, (1250, 1000) gives 0 and (1000, 1250) gives 250.
     */
    private long calcElapsedMillis (long inStartMillis, long inStopMillis)
    {
        long returnMillis = 0L;

        if (inStartMillis != DEFAULT_MILLIS
            && inStopMillis != DEFAULT_MILLIS
            && inStartMillis < inStopMillis)
        {
            returnMillis = inStopMillis - inStartMillis;
        }

        return returnMillis;
    }

    /**
     * Builds the multi-line, human-readable report into a new buffer and returns it.
     */
    public String dump()
    {
        StringBuilder buff = new StringBuilder();
        dump(buff);

        return buff.toString();
    }

    /**
     * Platform line separator. It is used between report lines and after each assembled event
     * string.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Fifteen fields separated by '|' with a trailing '|'. The four %d slots are the raw
     * timestamps in the order request in, request out, response in, response out.
     */
    private static final String FORMATTING_TEMPLATE = "%s|%s|%s|%s|%s|%s|%s|%d|%d|%d|%d|%s|%s|%s|%s|";
    /**
     * Regex for a single literal '|'. disassembleEventString splits tokens on it.
     */
    private static final String SCANNING_PATTERN = "\\|";

    /**
     * A null buffer makes this a no-op. Raw timestamps are printed as stored, so unset ones appear
     * as -1, while the derived durations show 0 for them.
     */
    public void dump(StringBuilder inBuff)
    {
        if (inBuff != null)
        {
            inBuff.append ("Statistics for ");
            inBuff.append (serviceName);
            if (StringUtils.isNotEmpty(getOperationName()))
            {
                inBuff.append("#" + getOperationName());
            }
            inBuff.append(NL);
            inBuff.append ("..consumer ");
            inBuff.append (getConsumerName());
            inBuff.append (", id: ");
            inBuff.append (invocationId);
            inBuff.append (NL);
            inBuff.append(",source: ").append(getSourceName());
            inBuff.append (NL);
            inBuff.append(",username: ").append(getUsername());
            inBuff.append (NL);

            inBuff.append ("..service fault? ");
            inBuff.append (String.valueOf(isServiceFault()));
            inBuff.append (", processing fault? ");
            inBuff.append(String.valueOf(isProcessingFault()));
            inBuff.append (", state ");
            // getState() is dereferenced without a null check. Both constructors give a non-null
            // state as long as the source's state is non-null.
            inBuff.append (getState().toString());
            inBuff.append (NL);

            Exception fr = getFaultReason();
            if (fr == null) {
                inBuff.append("..fault reason: NONE");
            } else {
                inBuff.append("..fault reason; type: ");
                inBuff.append(fr.getClass().getName());
                inBuff.append(NL);
                inBuff.append(".....msg: ");
                inBuff.append(fr.getLocalizedMessage());
            }
            inBuff.append (NL);

            String fc = getFaultCode();
            if (fc == null)
            {
                inBuff.append("..fault code: NONE");
            }
            else
            {
                inBuff.append("..fault code: ");
                inBuff.append(fc);
            }
            inBuff.append(NL);

            String fm = getFaultMessage();
            if (fm == null)
            {
                inBuff.append("..fault message: NONE");
            }
            else
            {
                inBuff.append("..fault message: ");
                inBuff.append(fm);
            }
            inBuff.append(NL);

            String ft = getFaultStackTrace();
            if (ft == null)
            {
                inBuff.append("..fault stack trace: NONE");
            }
            else
            {
                inBuff.append("..fault stack trace: ");
                inBuff.append(ft);
            }
            inBuff.append(NL);

            inBuff.append("..request; in(");
            inBuff.append(String.valueOf(reqIn));
            inBuff.append("), out(");
            inBuff.append(String.valueOf(reqOut));
            inBuff.append(")");
            inBuff.append(NL);

            inBuff.append("..response; in(");
            inBuff.append(String.valueOf(respIn));
            inBuff.append("), out(");
            inBuff.append(String.valueOf(respOut));
            inBuff.append(")");
            inBuff.append(NL);

            inBuff.append("..request: ");
            inBuff.append(String.valueOf(getRequestElapsedMillis()));
            inBuff.append(", response: ");
            inBuff.append(String.valueOf(getResponseElapsedMillis()));
            inBuff.append(NL);

            inBuff.append("..local: ");
            inBuff.append(String.valueOf(getLocalProcessingElapsedMillis()));
            inBuff.append(", total: ");
            inBuff.append(String.valueOf(getTotalElapsedMillis()));
            inBuff.append(NL);
        }
    }

    /**
     * Null strings become "" so the formatter never prints "null". The fault reason is written as
     * its class name, and the trace is Base64-encoded. The line separator is appended after the
     * trailing '|'.
     */
    public String assembleEventString()
    {
        StringBuilder buff = new StringBuilder();
        Formatter fmtr = new Formatter(buff);

        String nameStr = nullToEmpty(getServiceName());
        String versionStr = nullToEmpty(getServiceVersion());
        String consStr = nullToEmpty(getConsumerName());
        String idStr = nullToEmpty(getInvocationId());
        String svcFaultStr = String.valueOf(isServiceFault());
        String procFaultStr = String.valueOf(isProcessingFault());
        String stateStr = nullToEmpty(getState().toString());
        String fCodeStr = nullToEmpty(getFaultCode());
        String fMsgStr = nullToEmpty(getFaultMessage());
        // This overload turns the exception into its fully qualified class name, which
        // disassembleEventString later passes to createFault.
        String fReasonStr = nullToEmpty(getFaultReason());
        String fTraceStr = nullToEmpty(getFaultStackTrace());
        // Base64 output contains no '|', so the encoded trace cannot add extra separators to the
        // record.
        String codedTrace = ServiceInvokeEvent.encodeTrace (fTraceStr);

        fmtr.format(FORMATTING_TEMPLATE,
                nameStr,
                versionStr,
                consStr,
                idStr,
                svcFaultStr,
                procFaultStr,
                stateStr,
                getRequestInMillis(),
                getRequestOutMillis(),
                getResponseInMillis(),
                getResponseOutMillis(),
                fCodeStr,
                fMsgStr,
                fReasonStr,
                codedTrace
        );

        return fmtr.toString() + NL;
    }

    /**
     * Reads the fields in the order FORMATTING_TEMPLATE writes them. A missing field is logged and
     * parsing continues with the rest, and returnEvent is created from the first two tokens.
     */
    public static ServiceInvokeEvent disassembleEventString(String inStr)
    {
        ServiceInvokeEvent returnEvent = null;
        Scanner scanr = new Scanner(inStr);
        scanr.useDelimiter(SCANNING_PATTERN);

        if (scanr.hasNext())
        {
            // The service name and version are read together after a single hasNext check, and the
            // constructor gives the event a fresh id before the stored id is applied.
            returnEvent = new ServiceInvokeEvent(scanr.next(), scanr.next());

        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning service name: " + inStr);
        }

        if (scanr.hasNext())
        {
            returnEvent.setConsumerName(scanr.next());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning consumer name: " + inStr);
        }

        if (scanr.hasNext())
        {
            returnEvent.setInvocationId(scanr.next());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning invoke id: " + inStr);
        }

        if (scanr.hasNext())
        {
            returnEvent.setServiceFault(Boolean.valueOf(scanr.next()));
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning svc fault: " + inStr);
        }

        if (scanr.hasNext())
        {
            returnEvent.setProcessingFault(Boolean.valueOf(scanr.next()));
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning proc fault: " + inStr);
        }

        if (scanr.hasNext())
        {
            String stateStr = scanr.next();
            // valueOf needs the exact enum constant name. The millis setters that follow move the
            // state again through setState, so it ends as RESPONSE_SENT unless this value was
            // PUBLISHED.
            returnEvent.setState(Enum.valueOf(State.class, stateStr));
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning state: " + inStr);
        }

        // hasNextLong checks that the next token parses as a long. A stored -1 passes, and the
        // filter keeps it as unset.
        if (scanr.hasNextLong())
        {
            returnEvent.setRequestInMillis(scanr.nextLong());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning request in millis: " + inStr);
        }

        if (scanr.hasNextLong())
        {
            returnEvent.setRequestOutMillis(scanr.nextLong());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning request out millis: " + inStr);
        }

        if (scanr.hasNextLong())
        {
            returnEvent.setResponseInMillis(scanr.nextLong());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning response in millis: " + inStr);
        }

        if (scanr.hasNextLong())
        {
            returnEvent.setResponseOutMillis(scanr.nextLong());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning response out millis: " + inStr);
        }

        if (scanr.hasNext())
        {
            returnEvent.setFaultCode(scanr.next());
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault code: " + inStr);
        }


        String faultMsg = null;
        if (scanr.hasNext())
        {
            faultMsg = scanr.next();
            returnEvent.setFaultMessage(faultMsg);
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault msg: " + inStr);
        }

        if (scanr.hasNext())
        {
            String faultType = scanr.next();
            Exception fault = null;
            try {
                // Only the class name and the message read above are available. When no exception
                // can be built, the fault reason stays unset and the message set above stays as it
                // is.
                fault = createFault (faultType, faultMsg);
            } catch (Exception e) {}

            if (fault != null)
            {
                returnEvent.setFaultReason(fault);
            }
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault trace: " + inStr);
        }

        if (scanr.hasNext())
        {
            String faultTrace = scanr.next();

            // Reverses encodeTrace. setFaultStackTrace(String) is called after setFaultReason, so
            // the decoded trace replaces any trace taken from the rebuilt exception.
            String decodedTrace = decodeTrace (faultTrace);
            returnEvent.setFaultStackTrace(decodedTrace);
        }
        else
        {
            LOG_RES.logger().error("0201.9999", "..problem scanning fault trace: " + inStr);
        }

        return returnEvent;
    }

    /**
     * Returns null without logging when the type or the message is null or empty. Any reflection
     * failure (class not found, not an Exception subtype, no public String constructor) is logged
     * and also gives null.
     */
    private static Exception createFault (String inType, String inMsg)
    {
        Exception returnExcept = null;

        if (inType != null && inType.length() > 0
                && inMsg != null && inMsg.length() > 0)
        {
            try
            {
                // only exception types may be instantiated from the event data
                Class<?> clazz = Class.forName(inType).asSubclass(Exception.class);
                // The constructor is looked up by exact signature, so the target class needs a
                // public constructor that takes a single String.
                Class<?>[] paramTypes = {String.class};
                Constructor<?> ctor = clazz.getConstructor(paramTypes);
                returnExcept = (Exception)ctor.newInstance(inMsg);
            }
            catch (Exception e)
            {
                LOG_RES.logger().error("0201.9999", "Exception caught trying to create a fault:"
                          + e.getLocalizedMessage(),
                        e);
            }
        }

        return returnExcept;
    }

    /**
     * UTF-8 bytes are Base64-encoded and turned back into text. An empty trace gives an empty
     * string. If the charset is unsupported the error is logged and null is returned.
     */
    private static String encodeTrace (String inTrace)
    {
        String returnStr = null;

        try
        {
            byte[] rawBytes = inTrace.getBytes("UTF-8");
            byte[] encBytes = Base64.encode(rawBytes, false);
            returnStr = new String(encBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            LOG_RES.logger().error("0201.9999", "Exception caught trying to encode a trace:"
                      + uee.getLocalizedMessage(),
                    uee);
        }

        return returnStr;
    }

    /**
     * The inverse of encodeTrace: the text is Base64-decoded and the bytes are read back as UTF-8.
     * Failure is logged and gives null.
     */
    private static String decodeTrace (String inTrace)
    {
        String returnStr = null;

        try
        {
            byte[] rawBytes = inTrace.getBytes("UTF-8");
            byte[] decBytes = Base64.decode(rawBytes);
            returnStr = new String(decBytes, "UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            LOG_RES.logger().error("0201.9999", "Exception caught trying to decode a trace:"
                      + uee.getLocalizedMessage(),
                    uee);
        }

        return returnStr;
    }

    private static String nullToEmpty (String inStr)
    {
        return inStr == null ? "" : inStr;
    }

    /**
     * For an exception, gives its class name rather than its message, so "java.io.IOException"
     * rather than the text passed to it.
     */
    private static String nullToEmpty(Throwable inExcept) {
        return inExcept == null ? "" : inExcept.getClass().getName();
    }

    /**
     * Each frame is prefixed with " at " and no line breaks are added. For two frames the result
     * is " at A.f(A.java:1) at B.g(B.java:2)". A null or empty array gives "".
     */
    public static String traceToString (StackTraceElement[] inTrace)
    {
        StringBuilder buff = new StringBuilder();

        if (inTrace != null)
        {
            for (StackTraceElement nextEl : inTrace)
            {
                buff.append(" at ");
                buff.append(nextEl);
            }
        }
        return buff.toString();
    }

    /**
     * Every call produces a new id from the cached generator.
     */
    private String generateIdString() {
        IUuidStringGenerator generator = getUuidGenerator();
        return generator.generate();
    }

    /**
     * The generator is looked up once per instance from the configured beans under
     * "UuidGenerator". When that lookup returns null, an error is logged and the JDK-based
     * generator is used instead.
     */
    private IUuidStringGenerator getUuidGenerator()
    {
        if (idGen == null)
        {

            String beanName = "UuidGenerator";
            // The cast requires the bean, if present, to implement IUuidStringGenerator.
            idGen = (IUuidStringGenerator) ConfigUtil.getInstance().getBean(beanName);

            if (idGen == null) { // if not found, just instantiate
                                                        // default
                                                        // implementation
                LOG_RES.logger().error("0201.0046", new Object[] { beanName });

                idGen = new JavaUuidStringGenerator();
            }

        }
        assert idGen != null;
        return idGen;
    }

    public void setServiceVersion(String version) {
        serviceVersion = version;

    }

    public String getServiceVersion() {
        return this.serviceVersion;
    }

    public void setServiceDisplayName(String serviceDisplayName) {
       this.serviceDisplayName = serviceDisplayName;

    }
    public String getServiceDisplayName() {
        return  this.serviceDisplayName;
     }

    // Members the lineage-B callers use. In this copy the API id, name and version are the
    // service name, display name and version, and the application is the consumer.
    private String requestContentType = null;
    private String responseContentType = null;
    private boolean contextPayloadMasked = false;
    /**
     * Starts as "200" and is not touched by reset or softReset.
     */
    private String responseCode = "200";
    private String packageName;
    private String packageId;
    private String planName;
    private String planId;
    private String textMessage;
    private transient ByteBuffer binaryMessage; // not to be serialized
    private String origin;
    private String messageType;
    private String cachedResponse;
    private RuntimeScope scope;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    private Map<String, String> queryParameters;
    private String correlationID;
    /**
     * Starts as an empty map, but the setter can replace it with any map, including null.
     */
    private Map<String, String> customFields = new HashMap<>();
    private String errorOrigin;

    // NATIVE transaction enhancements
    private Map<String, String> nativeRequestHeaders;
    private String nativeRequestPayload;
    private Map<String, String> nativeResponseHeaders;
    private String nativeResponsePayload;
    private String nativeHttpMethod;
    private String nativeURL;
    /**
     * The getter returns this same mutable list, so additions through it are seen by
     * getFirstExternalCallData, getLastExternalCallData and reconcileRequestOut.
     */
    private ArrayList<ExternalCallData> externalCalls = new ArrayList<>();
    private String sourceGatewayNode;
    private boolean loggingPolicyEnabled = false;
    private boolean storeRequestPayload = false;
    private boolean storeResponsePayload = false;
    /**
     * A one-shot switch: when it is true, the next addExternalCallData call of either overload is
     * dropped and the flag is cleared.
     */
    private boolean skipExternalCallData = false;
    private boolean isSubscriptionUser = false;
    private boolean isCallbackRequest = false;

    // For NATIVE transaction masking enhancement
    private Map<String, PayloadMasker> requestPayloadMaskerMap;
    private Map<String, PayloadMasker> responsePayloadMaskerMap;

    /**
     * These aliases read and write the same fields as the service and consumer accessors, so for
     * example setApiId and setServiceName change the same value, and so also change the collection
     * key fallback.
     */
    public String getApiId() {
        return getServiceName();
    }

    public void setApiId(String id) {
        setServiceName(id);
    }

    public String getApiName() {
        return getServiceDisplayName();
    }

    public void setApiName(String name) {
        setServiceDisplayName(name);
    }

    public String getApiVersion() {
        return getServiceVersion();
    }

    public void setApiVersion(String version) {
        setServiceVersion(version);
    }

    /**
     * Shares consumerName with getConsumerName, so after reset it returns "unknown".
     */
    public String getApplicationName() {
        return consumerName;
    }

    public void setApplicationName(String inConsumer) {
        consumerName = inConsumer;
    }

    public String getApplicationIP() {
        return consumerIP;
    }

    public void setApplicationIP(String ipAddr) {
        consumerIP = ipAddr;
    }

    public String getApplicationId() {
        return consumerId;
    }

    public void setApplicationId(String consumerId) {
        this.consumerId = consumerId;
    }

    public boolean isSubscriptionUser() {
        return isSubscriptionUser;
    }

    public void setSubscriptionUser(boolean subscriptionUser) {
        isSubscriptionUser = subscriptionUser;
    }

    public boolean isCallbackRequest() {
        return isCallbackRequest;
    }

    public void setCallbackRequest(boolean callbackRequest) {
        isCallbackRequest = callbackRequest;
    }

    public String getCachedResponse() {
        return cachedResponse;
    }

    public void setCachedResponse(String cachedResponse) {
        this.cachedResponse = cachedResponse;
    }

    public boolean isContextPayloadMasked() {
        return contextPayloadMasked;
    }

    public void setContextPayloadMasked(boolean contextPayloadMasked) {
        this.contextPayloadMasked = contextPayloadMasked;
    }

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public String getTextMessage() {
        return textMessage;
    }

    public void setTextMessage(String textMessage) {
        this.textMessage = textMessage;
    }

    public ByteBuffer getBinaryMessage() {
        return this.binaryMessage;
    }

    public void setBinaryMessage(ByteBuffer binaryMessage) {
        this.binaryMessage = binaryMessage;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /**
     * returns false if logging policy not attached to the corresponding API scope, true otherwise.
     */
    public boolean isLoggingPolicyEnabled() {
        return loggingPolicyEnabled;
    }

    public void setLoggingPolicyEnabled(boolean loggingPolicyEnabled) {
        this.loggingPolicyEnabled = loggingPolicyEnabled;
    }

    /**
     * Whether the logging policy action "Store Request Payload" is enabled for the API scope.
     */
    public boolean isStoreRequestPayload() {
        return storeRequestPayload;
    }

    public void setStoreRequestPayload(boolean storeRequestPayload) {
        this.storeRequestPayload = storeRequestPayload;
    }

    /**
     * Whether the logging policy action "Store Response Payload" is enabled for the API scope.
     */
    public boolean isStoreResponsePayload() {
        return storeResponsePayload;
    }

    public void setStoreResponsePayload(boolean storeResponsePayload) {
        this.storeResponsePayload = storeResponsePayload;
    }

    public void setSkipExternalCallData(boolean skipExternalCallData) {
        this.skipExternalCallData = skipExternalCallData;
    }

    public Map<String, String> getNativeRequestHeaders() {
        return nativeRequestHeaders;
    }

    public void setNativeRequestHeaders(Map<String, String> nativeRequestHeaders) {
        this.nativeRequestHeaders = nativeRequestHeaders;
    }

    public String getNativeRequestPayload() {
        return nativeRequestPayload;
    }

    public void setNativeRequestPayload(String nativeRequestPayload) {
        this.nativeRequestPayload = nativeRequestPayload;
    }

    public Map<String, String> getNativeResponseHeaders() {
        return nativeResponseHeaders;
    }

    public void setNativeResponseHeaders(Map<String, String> nativeResponseHeaders) {
        this.nativeResponseHeaders = nativeResponseHeaders;
    }

    public String getNativeResponsePayload() {
        return nativeResponsePayload;
    }

    public void setNativeResponsePayload(String nativeResponsePayload) {
        this.nativeResponsePayload = nativeResponsePayload;
    }

    /**
     * Returns "" instead of null when no method has been set.
     */
    public String getNativeHttpMethod() {
        return nativeHttpMethod != null ? nativeHttpMethod : "";
    }

    public void setNativeHttpMethod(String nativeHttpMethod) {
        this.nativeHttpMethod = nativeHttpMethod;
    }

    public String getNativeURL() {
        return nativeURL;
    }

    public void setNativeURL(String nativeURL) {
        this.nativeURL = nativeURL;
    }

    /**
     * Insertion order is call order. Index 0 is the first call and the last index is the most
     * recent.
     */
    public List<ExternalCallData> getExternalCalls() {
        return externalCalls;
    }

    public String getSourceGatewayNode() {
        return sourceGatewayNode;
    }

    public void setSourceGatewayNode(String sourceGatewayNode) {
        this.sourceGatewayNode = sourceGatewayNode;
    }

    public Map<String, PayloadMasker> getRequestPayloadMaskerMap() {
        return requestPayloadMaskerMap;
    }

    public void setRequestPayloadMaskerMap(Map<String, PayloadMasker> requestPayloadMaskerMap) {
        this.requestPayloadMaskerMap = requestPayloadMaskerMap;
    }

    public Map<String, PayloadMasker> getResponsePayloadMaskerMap() {
        return responsePayloadMaskerMap;
    }

    public void setResponsePayloadMaskerMap(Map<String, PayloadMasker> responsePayloadMaskerMap) {
        this.responsePayloadMaskerMap = responsePayloadMaskerMap;
    }

    public RuntimeScope getScope() {
        return scope;
    }

    public void setScope(RuntimeScope scope) {
        this.scope = scope;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(Map<String, String> queryParameters) {
        this.queryParameters = queryParameters;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setErrorOrigin(String errorOrigin) {
        this.errorOrigin = errorOrigin;
    }

    public String getErrorOrigin() {
        return errorOrigin;
    }

    /**
     * Uses the same filtering as setRequestOutMillis but leaves state alone, so it can adjust the
     * time after later states have been reached.
     */
    public void setRequestOutMillisKeepStatus(long inMillis) {
        reqOut = filterIncomingMillis(inMillis);
    }

    /**
     * Returns the most recently added call, or null when none have been recorded.
     */
    public ExternalCallData getLastExternalCallData() {
        if (getExternalCalls().isEmpty()) {
            return null;
        }
        final int numExternalCalls = getExternalCalls().size();
        return getExternalCalls().get(numExternalCalls - 1);
    }

    public ExternalCallData getFirstExternalCallData() {
        if (getExternalCalls().isEmpty()) {
            return null;
        }
        return getExternalCalls().get(0);
    }

    /**
     * Moves reqOut back to the first external call's start when that start is earlier, leaving the
     * state unchanged. An unset reqOut (-1) is never greater, and a start of -1 is ignored.
     */
    public void reconcileRequestOut() {
        if (!getExternalCalls().isEmpty()) {
            ExternalCallData firstExternalCall = getFirstExternalCallData();
            // For example, reqOut=5000 and a first call start of 4200 moves reqOut to 4200. With
            // reqOut=3000 nothing changes, because 3000 is not greater than 4200.
            if (firstExternalCall != null && getRequestOutMillis() > firstExternalCall.getCallStartTime() && firstExternalCall.getCallStartTime() != -1) {
                setRequestOutMillisKeepStatus(firstExternalCall.getCallStartTime());
            }
        }
    }

    /**
     * The call is added as given. A null argument would also be added.
     */
    public void addExternalCallData(ExternalCallData externalCallData) {
        if (skipExternalCallData) {
            skipExternalCallData = false;
            return;
        }
        externalCalls.add(externalCallData);
    }

    /**
     * Creates a call of the given type whose start time is the current time. Its end time is
     * filled in later by updateExternalCallDataPostSend.
     */
    public void addExternalCallData(String externalCallType) {
        if (skipExternalCallData) {
            skipExternalCallData = false;
            return;
        }
        ExternalCallData externalCallData = new ExternalCallData();
        externalCallData.setExternalCallType(externalCallType);
        externalCallData.setCallStartTime(new DateRange().now());
        externalCalls.add(externalCallData);
    }

    /**
     * Completes the last external call (end time, URL, response code) unless its end time is
     * already set.
     */
    public void updateExternalCallDataPostSend(RestMessageContext messageContext) {
        ExternalCallData externalCallData = getLastExternalCallData();
        if (externalCallData == null) {
            return;
        }
        // An end time of -1 marks a call still open. Any other value means a previous send already
        // closed it, so this call changes nothing.
        if (externalCallData.getCallEndTime() != -1L) {
            // the last external call has already been completed
            return;
        }
        ExternalCallDataHelper.setCallEndTime(externalCallData, new DateRange().now());

        // messageContext must be non-null, because it is dereferenced here. The URL is recorded
        // only when both the target reference and its address are present.
        if (messageContext.getTo() != null && messageContext.getTo().getAddress() != null) {
            ExternalCallDataHelper.setExternalURL(externalCallData, messageContext.getTo().getAddress());
        }

        // The response code is recorded only when the context holds an Integer.
        if (messageContext.getResponseCode() instanceof Integer) {
            // The Integer is recorded as its decimal text, so 404 is stored as "404".
            ExternalCallDataHelper.setResponseCode(externalCallData, String.valueOf(messageContext.getResponseCode()));
        }
    }

    /**
     * For API "a1", resource path "/items" and method "GET" this gives "a1_/items_get"; without a
     * method "a1_/items", and without a scope the event's API id.
     */
    public String getRuntimeScopeId() {
        String scopeId = null;
        // The API id here comes from the scope, not from the event's own service name. That
        // matters if the two differ.
        if (getScope() != null) {
            if (getScope().getMethod() != null) {
                // The method is lower-cased but the resource path is used as given, so "POST" on
                // "/Items" gives "a1_/Items_post".
                scopeId = getScope().getApiID() + "_" + getScope().getResourcePath() + "_" + getScope().getMethod().toLowerCase();
            } else {
                scopeId = getScope().getApiID() + "_" + getScope().getResourcePath();
            }
        } else {
            scopeId = getApiId();
        }
        return scopeId;
    }

    /**
     * set the Active Logging Policy Details like SubLogging Policy action enabled, enable store request payload, enable store response payload
     * As part of logging policy processing
     */
    public void setLoggingPolicyDetails() {
        ICacheList<String, String> cache;
        String scopeId = getRuntimeScopeId();
        // The cache maps a runtime scope id to the ids of the logging policy actions attached to
        // that scope.
        cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
        List<String> policyIds = cache.get(scopeId);
        // With no actions for the scope, this returns before anything is set, so
        // loggingPolicyEnabled and both store flags keep their previous values.
        if (CollectionUtils.eitherNullOrEmpty(policyIds)) {
            return;
        }
        setLoggingPolicyEnabled(true);
        // The manager is looked up once and then used for every action id in the list.
        IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("runtimePolicyManager");
        // The flags are only ever set to true here, never cleared.
        for (String policyActionId : policyIds) {
            // An id with no runtime action behind it is skipped, and the remaining ids are still
            // processed.
            IPolicy runtimePolicyAction = runtimePolicyManager.getRuntimePolicyAction(policyActionId);
            if (runtimePolicyAction == null) {
                continue;
            }
            PolicyAction policyAction = (PolicyAction) runtimePolicyAction.getDefiniton();
            List<String> storeRequestParamValues = ConvertorHelper.getPolicyParameterValue("storeRequestPayload", policyAction.getParameters());
            // Only the first value of the parameter is used. Boolean.valueOf accepts "true" in any
            // letter case, so "TRUE" enables storing, while "yes", "1" or null do not.
            if (CollectionUtils.neitherNullNorEmpty(storeRequestParamValues) && Boolean.valueOf(storeRequestParamValues.get(0))) {
                setStoreRequestPayload(true);
            }

            List<String> storeResponseParamValues = ConvertorHelper.getPolicyParameterValue("storeResponsePayload", policyAction.getParameters());
            if (CollectionUtils.neitherNullNorEmpty(storeResponseParamValues) && Boolean.valueOf(storeResponseParamValues.get(0))) {
                setStoreResponsePayload(true);
            }
        }
    }
}

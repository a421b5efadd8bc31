package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.HashMap;
import java.util.Map;

/** Abstract base class for implementations of the {@link com.zallador.pg.pgmen.events.IEventFormatter} interface.
 *  Provides implementation of some common features required for implementations of <I>IEventFormatter</I>.
 */
public abstract class BaseEventFormatter implements IEventFormatter {

    /** Instance of {@link com.zallador.pg.logging.provider.ILoggingResources} used during
     *  logging.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(BaseEventFormatter.class,ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /** <code>ClassLoader</code> of this class. */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * The publisher keys this formatter by these two values when init registers it. Changing them
     * later through the setters does not re-key an already registered formatter.
     */
    DestinationConfigType _destType = null;
    EventType _eventType = null;

    /** Constructor that takes the {@link DestinationConfigType} and {@link EventType}. */
    protected BaseEventFormatter(DestinationConfigType inDestType, EventType inEventType) {
        _destType = inDestType;
        _eventType = inEventType;
    }

    /**
     * Returns the {@link DestinationConfigType DestinationConfigType} of this formatter.
     */
    @Override
    public DestinationConfigType getDestinationConfigType() {
        return _destType;
    }

    /**
     * Sets the {@link DestinationConfigType DestinationConfigType} of this formatter.
     */
    protected void setDestinationConfigType(DestinationConfigType inType) {
        _destType = inType;
    }

    /**
     * Returns the {@link EventType EventType} of this formatter.
     */
    @Override
    public EventType getEventType() {
        return _eventType;
    }

    protected void setEventType(EventType inType) {
        _eventType = inType;
    }

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /** Calls {@link #onInit()} after registering this formatter with {@link com.zallador.pg.pgmen.events.IEventPublisher#inst() IEventPublisher}. */
    public final void init() throws Exception {
        // Registration comes first, so a formatter whose onInit fails stays registered.
        // Registration itself throws if another formatter already holds the same event type and
        // destination type pair.
        try {
            IEventPublisher.inst().addFormatter(this);
            onInit();
        } catch(Exception e) {
            throw e;
        }
    }

    /** Calls {@link #onDestroy()}. */
    public final void destroy() throws Exception {
        // Exceptions from onDestroy propagate to the caller, while other throwables such as Errors
        // are swallowed here.
        try {
            onDestroy();
        } catch(Exception e) {
            throw e;
        } catch(Throwable e) {
            //ignored
        }
    }

    /** Empty hook called by {@link #init()} <P>
     *  Override this method to perform initialization of your formatter. */
    protected void onInit() throws Exception {
    }

    /** Empty hook called by {@link #destroy()} <P>
     *  Override this method to perform clean-up of your formatter. */
    protected void onDestroy() throws Exception {
    }

    /**
     * Checks whether the specified {@link PayloadType PayloadType} includes it in the formatted event.
     * @param includeType type of entity that checked to analyze whether it should be included in the formatted event.
     * @param isFault {@code true} if transaction event associated with this call resulted in a fault.
     */
    protected boolean shouldInclude(PayloadType includeType, boolean isFault) {
        // A null setting means the entity is never included.
        if (includeType == null) {
            return false;
        }
        // ALWAYS includes regardless of outcome, ONERROR only when isFault is true, and ONSUCCESS
        // only when it is false. Any other value excludes. For example, ONERROR with a successful
        // call gives false.
        return (((includeType == PayloadType.ALWAYS) ||
                 (includeType == PayloadType.ONERROR && isFault == true) ||
                 (includeType == PayloadType.ONSUCCESS && isFault == false)));
    }

    /**
     * inCfg must not be null here; the IfIncluded helpers check it before calling these methods.
     */
    protected boolean shouldIncludeRequestHeaders(DestinationConfig inCfg, boolean isFault) {
        PayloadType includeRequestHeaders = inCfg.getIncludeRequestHeaders();
        if (shouldInclude(includeRequestHeaders, isFault)) return true;
        return false;
    }

    protected boolean shouldIncludeRequestPayload(DestinationConfig inCfg, boolean isFault) {
        PayloadType includeRequestPayload = inCfg.getIncludeRequestPayload();
        if (shouldInclude(includeRequestPayload, isFault)) return true;
        return false;
    }

    protected boolean shouldIncludeResponseHeaders(DestinationConfig inCfg, boolean isFault) {
        PayloadType includeResponseHeaders = inCfg.getIncludeResponseHeaders();
        if (shouldInclude(includeResponseHeaders, isFault)) return true;
        return false;
    }

    protected boolean shouldIncludeResponsePayload(DestinationConfig inCfg, boolean isFault) {
        PayloadType includeResponsePayload = inCfg.getIncludeResponsePayload();
        if (shouldInclude(includeResponsePayload, isFault)) return true;
        return false;
    }

    /**
     * Client bodies are gated by the request payload setting. The origin match ignores case, and a
     * null origin gives false.
     */
    protected boolean shouldIncludeClientMessageBody(DestinationConfig inCfg, boolean isFault, String origin) {
        return (inCfg != null && shouldIncludeRequestPayload(inCfg, isFault) &&
                "Client".equalsIgnoreCase(origin));
    }

    /**
     * Server bodies are gated by the response payload setting, with the same origin rules as the
     * client variant.
     */
    protected boolean shouldIncludeServerMessageBody(DestinationConfig inCfg, boolean isFault, String origin) {
        return (inCfg != null && shouldIncludeResponsePayload(inCfg, isFault) &&
                "Server".equalsIgnoreCase(origin));
    }

        /**
         * When excluded, or when the event or config is null, a new empty map is returned instead
         * of null. When included, the event's own map is returned.
         */
        protected Map<String,String> getRequestHeadersIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeRequestHeaders(inCfg, isFault)) {
            return txnEvent.getRequestHeaders();
        }
        return new HashMap<String,String>();
    }


       protected Map<String,String> getNativeRequestHeadersIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeRequestHeaders(inCfg, isFault)) {
            return txnEvent.getNativeRequestHeaders();
        }
        return new HashMap<String,String>();
    }


    /**
     * Returns an empty string rather than null when excluded or when either argument is null.
     */
    protected String getRequestPayloadIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeRequestPayload(inCfg, isFault)) {
            return txnEvent.getRequestPayload();
        }
        return "";
    }

     /**
      * Native variants follow the same include setting as their non-native counterparts.
      */
     protected String getNativeRequestPayloadIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeRequestPayload(inCfg, isFault)) {
            return txnEvent.getNativeRequestPayload();
        }
        return "";
    }

    /**
     * Query parameters are gated by the request payload setting, not the request headers setting.
     */
    protected Map<String,String> getQueryParamsIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeRequestPayload(inCfg, isFault)) {
            return txnEvent.getQueryParameters();
        }
        return new HashMap<String,String>();
    }

    protected Map<String,String> getResponseHeadersIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeResponseHeaders(inCfg, isFault)) {
            return txnEvent.getResponseHeaders();
        }
        return new HashMap<String,String>();
    }

     protected Map<String,String> getNativeResponseHeadersIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeResponseHeaders(inCfg, isFault)) {
            return txnEvent.getNativeResponseHeaders();
        }
        return new HashMap<String,String>();
    }

    protected String getResponsePayloadIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeResponsePayload(inCfg, isFault)) {
            return txnEvent.getResponsePayload();
        }
        return "";
    }

    protected String getNativeResponsePayloadIfIncluded(PGTransactionEvent txnEvent, DestinationConfig inCfg, boolean isFault) {
        if(txnEvent != null && inCfg != null && shouldIncludeResponsePayload(inCfg, isFault)) {
            return txnEvent.getNativeResponsePayload();
        }
        return "";
    }

}

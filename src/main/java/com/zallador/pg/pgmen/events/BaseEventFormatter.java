package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Holds commonly required event formatter bits in an abstract base.
 * 
 **/
public abstract class BaseEventFormatter implements IEventFormatter
{
  /**
   * One logger shared by every formatter subclass; bundle name and loader below are read from it
   * per instance to build PgMenException messages.
   */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(BaseEventFormatter.class,
                                                              PGLoggingResources.LoggingFacility.MEN_EVENTS);
  protected final String                    BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER              = LOG_RES.loader();

  /** The destination and event types this formatter handles. */
  //NOT NEATLY ENCAPSULATED; ONLY ACCESSED ON PROTECTED ACCESSORS
  //AND WITHIN CONSTRUCTOR
  DestinationConfigType                       _destType    = null;
  EventType                                   _eventType   = null;

  /** Instances of an IEventFormatter are only created in this way. */
  protected BaseEventFormatter(
      DestinationConfigType inDestType
    , EventType inEventType
    )
  {
    // Both values must be set here because EventPublisher.addFormatter keys the formatter on them
    // during init().
    setDestinationConfigType(inDestType);
    setEventType(inEventType);
  }

  /**
   * Get the DestinationConfigType for this formatter.
   * 
   * @return the DestinationConfigType which marks both the type
   * sender required by this formatter and the Destination which will be passed
   * to a sender.
   **/
  @Override
  public DestinationConfigType getDestinationConfigType() { return _destType; }

  protected void setDestinationConfigType(DestinationConfigType inType) { _destType=inType; }

  @Override
  public EventType getEventType( ) { return _eventType; }

  protected void setEventType(EventType inType) { _eventType=inType; }
  
  /** Adds the formatter to the EventPublisher, calls onInit - this processing
   * is not intended to be meddled with; subclasses should override the
   * onInit and onDestroy methods to do their own work. */
  public final void init( ) {
    try {
      // Registration happens before onInit. If onInit fails, the formatter is removed from
      // EventPublisher again. A duplicate (event type, destination type) pair makes addFormatter throw,
      // so onInit is never reached.
      EventPublisher.inst().addFormatter(this);
      try {
        onInit( );
      } catch(Throwable initT) {
        EventPublisher.inst().removeFormatter(this);
        throw initT;
      }
    } catch(PgMenException pgE) {
      throw pgE;
    } catch(Throwable t) {
      LOG_RES.logger( ).error("0205.0001",
        new Object[] { this.getClass( ).getName( ), t.getMessage( ) },
        t
      );
      throw new PgMenException(BUNDLE_NAME,
        "0205.0001",
        new Object[] { this.getClass( ).getName( ), t.getMessage( ) },
        t,
        CLASS_LOADER
      );
    }
    // Only reached when registration and onInit both succeed.
    LOG_RES.logger( ).trace("0205.0053",this.getClass( ).getName( ));
  }

  /** Calls onDestroy - this action is not intended to be changed */
  public final void destroy( ) {
    try {
      EventPublisher.inst().removeFormatter(this);
      onDestroy( );
    } catch(PgMenException pgE) {
      throw pgE;
    } catch(Throwable t) {
      LOG_RES.logger( ).error("0205.0002",
        new Object[] { this.getClass( ).getName( ), t.getMessage( ) },
        t
      );
      throw new PgMenException(BUNDLE_NAME,
        "0205.0002",
        new Object[] { this.getClass( ).getName( ), t.getMessage( ) },
        t,
        CLASS_LOADER
      );
    }
    LOG_RES.logger( ).trace("0205.0054",this.getClass( ).getName( ));
  }

  /** Override to add custom initialization logic (Add properties, etc)
   * Errors thrown here will cause init( ) to throw a PgMenException. */
  protected void onInit( ) throws Exception { }

  /** Override to add custom destruction logic (Cache close, etc)
   * Errors thrown here will cause destroy( ) to throw a PgMenException. */
  protected void onDestroy( ) throws Exception { }

  /**
   * Formatters that override {@link #format(Event, DestinationConfig)} instead of this method are
   * reached here; a failure other than a PgMenException is wrapped under key 0205.0004.
   */
  @Override
  public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
    try {
      return format((Event) inEvent, inCfg);
    } catch(PgMenException pgE) {
      throw pgE;
    } catch(Exception e) {
      LOG_RES.logger( ).error("0205.0004",
        new Object[] { this.getClass( ).getName( ), e.getMessage( ) },
        e
      );
      throw new PgMenException(BUNDLE_NAME,
        "0205.0004",
        new Object[] { this.getClass( ).getName( ), e.getMessage( ) },
        e,
        CLASS_LOADER
      );
    }
  }

  protected String getBundleName() {
    return LOG_RES.bundleName();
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
    return (((includeType == PayloadType.ALWAYS) ||
             (includeType == PayloadType.ONERROR && isFault == true) ||
             (includeType == PayloadType.ONSUCCESS && isFault == false)));
  }

  protected boolean shouldIncludeRequestHeaders(DestinationConfig inCfg, boolean isFault) {
    return shouldInclude(inCfg.getIncludeRequestHeaders(), isFault);
  }

  protected boolean shouldIncludeRequestPayload(DestinationConfig inCfg, boolean isFault) {
    return shouldInclude(inCfg.getIncludeRequestPayload(), isFault);
  }

  protected boolean shouldIncludeResponseHeaders(DestinationConfig inCfg, boolean isFault) {
    return shouldInclude(inCfg.getIncludeResponseHeaders(), isFault);
  }

  protected boolean shouldIncludeResponsePayload(DestinationConfig inCfg, boolean isFault) {
    return shouldInclude(inCfg.getIncludeResponsePayload(), isFault);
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

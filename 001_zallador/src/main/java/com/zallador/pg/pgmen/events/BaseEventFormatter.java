package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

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
      // Registration happens before onInit. If onInit fails, the formatter stays registered in
      // EventPublisher. A duplicate (event type, destination type) pair makes addFormatter throw,
      // so onInit is never reached.
      EventPublisher.inst().addFormatter(this);
      onInit( );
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

}

package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * Instances of events should only be created through this factory class.
 * Factory methods should throw PgMenExceptions if there are problems detected
 * such as invalid arguments.
 * 
 **/
public class EventFactory
{
  /** Create a log to log and for the exception messages */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
                                                              EventFactory.class,
                                                              PGLoggingResources.LoggingFacility.MEN_EVENTS
                                                          );
  protected final String                    BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER              = LOG_RES.loader();

  /**
   * Created lazily by the synchronized inst(), so at most one factory exists.
   */
  private static EventFactory _me = null;

  /** Get the singleton instance */
  public static synchronized EventFactory inst( ) {
    if(_me == null) {
      _me = new EventFactory( );
    }
    return _me;
  }

  /**
   * Create a new DCEvent from an accumulator intead of a ServiceInvokeEvent.
   * 
   * @param acc
   *          The accumulator to initialize fields of the new event with.
   * @param evtType
   *          The EventType to create.
   * @return the DCEvent instance corresponding to the EventType specified.
   */
  public DCEvent createEvent(
      Accumulator acc
    , EventType evtType
    )
  {
    // Each branch accepts only the types an accumulator can feed: Monitor and PerformanceData.
    // PolicyViolation fails with UnsupportedOperationException, not PgMenException. Every other
    // type is logged and raised as PgMenException 0205.0003.
    LOG_RES.logger( ).trace("0205.0040",new Object[] { evtType, acc });
    DCEvent event = null;
    if(evtType == EventType.Monitor) {
      event = new MonitorEvent(acc);
    } else if(evtType == EventType.PolicyViolation) {
      throw new UnsupportedOperationException( );
    } else if(evtType == EventType.PerformanceData) {
      event = new PerfDataEvent(acc);
    } else {
      LOG_RES.logger( ).error(
          "0205.0003"
        , new Object[] { evtType, "accumulators" }
        );

      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0003",
        new Object[] { evtType, "accumulators" }, CLASS_LOADER
      );
    }
    return event;
  }

  /**
   * Create a new DCEvent from a ServiceInvokeEvent intead of an accumulator.
   * 
   * @param sie
   *          The ServiceInvoke to initialize fields of the new event with.
   * @param evtType
   *          The EventType to create.
   * @return the DCEvent instance corresponding to the EventType specified.
   */
  public DCEvent createEvent(
      ServiceInvokeEvent sie
    , EventType evtType
    )
  {
    // The dump() argument is built before the type check even when trace is off, so a null sie
    // fails here with NullPointerException.
    LOG_RES.logger( ).trace("0205.0041",new Object[] { evtType, sie.dump( ) });
    DCEvent event = null;
    // Transactional is the only type built from a ServiceInvokeEvent.
    if(evtType == EventType.Transactional) {
      event = new TransactionEvent(sie);
      event.setSessionId(sie.getSessionId( ));
      return event;
    } else {
      LOG_RES.logger( ).error(
          "0205.0003"
        , new Object[] { evtType, "serviceInvokeEvents" });

      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0003",
        new Object[] { evtType, "serviceInvokeEvents" }, CLASS_LOADER
      );
    }

  }

  /**
   * Create a new DCEvent that hasn't been initialized. There is nothing to
   * init( )ialize a lifecycle event with.
   * 
   * @param evtType
   *          The EventType to create.
   * @return the DCEvent instance corresponding to the EventType specified.
   */

  public DCEvent createEvent(EventType evtType) {
    LOG_RES.logger( ).debug("0205.0042",new Object[] { evtType });
    DCEvent event = null;
    // For Lifecycle the result is null, so callers must check before using it. Any other type
    // throws.
    if(evtType == EventType.Lifecycle) {
      return event;
    } else {
      LOG_RES.logger( ).error(
          "0205.0003"
        , new Object[] { evtType, "null" });
      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0003",
        new Object[] { evtType, "null" }, CLASS_LOADER
      );
    }
  }
}

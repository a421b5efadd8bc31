package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PolicyInfo;
import com.zallador.pg.pgmen.processors.AggregatedMonitorProcessor;
import com.zallador.pg.pgmen.processors.BadInvocationProcessor;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.ImmediateMonitorProcessor;
import com.zallador.pg.pgmen.processors.LogInvocationProcessor;
import com.zallador.pg.pgmen.processors.ReportProcessor;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Used to publish messages to the PGMEN Event Publishing Runtime infrastructure
 * for the purposes of logging and/or service data collection.
 * 
 **/
public class EventPublisher
{
  /**
   * This class needs to log as well, so that even an IEventFormatter can
   * generate informative log and exception messages
   */
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
                                                              EventPublisher.class,
                                                              PGLoggingResources.LoggingFacility.MEN_EVENTS
                                                            );
  protected final String                    BUNDLE_NAME = LOG_RES.bundleName();
  protected final ClassLoader CLASS_LOADER              = LOG_RES.loader();

  /**
   * Created lazily by the synchronized inst(); the public constructor can still create separate
   * instances.
   */
  private static EventPublisher _me = null;

  //Stores the registered formatters for the event publisher
  private Map<EventType, Map<DestinationConfigType, IEventFormatter>> _formatters = null;
  //Stores the registered senders for the event publisher
  private Map<DestinationConfigType, IEventSender> _senders = null;
  //A cached reference to the debug sender, since debug is a special case.
  //this field should always point to the debug sender when it is defined.
  private IEventSender _debugSender = null;

  //A reference to the default reporting pool we are going to use
  private DCPool _reportingPool = null;
  //A reference to the default report work queue we are going to use.
  protected DCWorkQueue<DCProcessor> _reportWorkQueue = null;

  /** Bean names of the reporting pool and work queue */
  public static final String REPORTING_POOL_NAME = "ReportingPool";
  public static final String REPORTING_QUEUE_NAME = "ReportingWorkQueue";

  public EventPublisher( ) {
    _formatters = new HashMap<EventType, Map<DestinationConfigType, IEventFormatter>>( );
    _senders = new HashMap<DestinationConfigType, IEventSender>( );
  }

  /** Get the singleton instance */
  public static synchronized EventPublisher inst( ) {
    if(_me == null) {
      _me = new EventPublisher( );
    }
    return _me;
  }

  /**
   * Empties the inner formatter maps before the outer one, then drops the cached pool and debug
   * sender so later calls look them up again.
   */
  private void shutdown( )
  {
     Collection<Map<DestinationConfigType, IEventFormatter>> values = this._formatters
           .values( );
     for (Map<DestinationConfigType, IEventFormatter> value : values)
     {
        value.clear( );
     }
     this._formatters.clear( );
     this._senders.clear( );
     if (_reportWorkQueue != null)
        _reportWorkQueue.clear( );
     this._reportingPool = null;
     this._debugSender = null;
  }

  /**
   * used to publish events Asynchronously. Neatly hides the executor service.
   */
  public void publishAsync( DCProcessor task ) throws PgMenException {
    // A missing pool bean, or a pool without an executor, means the task is dropped without an
    // error.
    LOG_RES.logger( ).trace("0205.0043",task.getClass( ).getName( ));
    DCPool reportingPool = getReportingPool( );
    ExecutorService poolService = null;
    if(reportingPool != null) {
      poolService = reportingPool.getPool( );
    }
    if(poolService != null) {
      try {
        // Only these processor types may be submitted; any other type raises PgMenException
        // 0205.0006.
        if ( task instanceof ReportProcessor ){
          // The returned Future is not kept, so exceptions thrown inside the task are captured
          // there and never seen by this method.
          poolService.submit(task);
        }else if  ( task instanceof AggregatedMonitorProcessor ){
          poolService.submit(task);
        } else if ( task instanceof ImmediateMonitorProcessor ){
          poolService.submit(task);
        } else if ( task instanceof BadInvocationProcessor ){
          poolService.submit(task);
        } else if ( task instanceof LogInvocationProcessor ){
          poolService.submit(task);
        } else {
           //invalid task execution requested, throw an exception
           LOG_RES.logger( ).error("0205.0006",new Object[] { task });
           throw new PgMenException(
               BUNDLE_NAME,
              "0205.0006",
              new Object[] { task },
              CLASS_LOADER
            );
        }
      } catch(RejectedExecutionException rje) {
        // A saturated or shut-down executor rejects the task; it is logged at trace level and
        // dropped.
        LOG_RES.logger( ).trace("0205.0013",new Object[] { task.getClass( ).getName( ) });
      }
    }
  }

  public void publish( DCEvent dcEvent ) throws PgMenException {
    //get the policies for the service name
    List<IPolicyInfo> policies = PgMenPolicyManager.inst( ).getPolicies(
      dcEvent.getServiceName( )
    );
    LOG_RES.logger( ).debug("0205.0044",new Object[] { dcEvent.getServiceName( ), policies });

    // A null policy list is treated as empty, so the event goes nowhere.
    int sz = policies == null ? 0 : policies.size( );
    IPolicyInfo policy = null;
    for(int idx = 0; idx < sz; idx++) {
      policy = policies.get(idx);
      //publish to the policy, let the method publish decide what to do...
      publish(dcEvent, policy);
    }
  }

  /**
   * Called to process an event with the event publisher for a particular
   * policy.
   * 
   * @param inEvent
   *          The event to publish.
   * @param inInfo
   *          The policyInfo for this event.
   */
  public void publish(
      DCEvent inEvent
    , IPolicyInfo inInfo
    )
  {
    EventType eType = inEvent.getEventType( );

    //does the runtime policy info want  to record this event?
    if (inInfo.isEventTypeSupported(eType))
    {  
       Map<DestinationConfigType, IEventFormatter> formatters = _formatters
           .get(eType);
  
             
       if (formatters == null || formatters.size( ) == 0)
       {
          LOG_RES.logger( ).debug("0205.0045",eType);
  
          //we should not get here!
          return;
       }
  
       // Requires the concrete PolicyInfo; any other IPolicyInfo implementation fails here with
       // ClassCastException.
       PolicyInfo polInfo = (PolicyInfo) inInfo;
       Map<DestinationConfigType, DestinationConfig> infoDests = polInfo
           .getDestinationConfigs( );
  
       if (infoDests == null || infoDests.size( ) == 0)
       {
          //we should not get here!
          LOG_RES.logger( ).debug("0205.0046",polInfo.getPolicyType( ));
  
          return;
       }
  
       DestinationConfig destConfig = null;
       for (DestinationConfigType nextDestType : infoDests.keySet( ))
       {
          destConfig = infoDests.get(nextDestType);
  
          try
          {
             publish(inEvent, destConfig, formatters);
          }
          catch (PgMenException pgE)
          {
             //a failure for one destination must not stop the others
             //ignore...
          }
       }
    }
    else
    {
       LOG_RES.logger( ).debug("0205.0048",new Object[] { inEvent.getEventType( ), inInfo.getPolicyType( ) });
       return;
    } 
  }

  /**
   * Called to process an event with the event publisher for a particular
   * DestinationConfig.
   * 
   * @param inEvent
   *          the event to publish.
   * @param inCfg
   *          DestinationConfig that this event is to be sent to.
   */
  public void publish(
      DCEvent inEvent
    , DestinationConfig inCfg
    )
  {
    EventType eType = inEvent.getEventType( );

    //does the runtime policy as marked by the destConfig, want to
    //include this event in the set of events it wants generated?
    Map<DestinationConfigType, IEventFormatter> formatters = _formatters
        .get(eType);

    // No formatter for this event type means nothing can be sent; logged at debug and skipped.
    if (formatters == null || formatters.size( ) == 0)
    {
       LOG_RES.logger( ).debug("0205.0047",eType);

       //we should not get here!
       return;
    }

    publish(inEvent, inCfg, formatters);
  }

  /**
   * Called to process an event with the event publisher for a particular
   * DestinationConfig.
   * 
   * @param dcEvent
   *          the event to publish.
   * @param inCfg
   *          DestinationConfig that this event is to be sent to.
   * @param inFormatters
   *          the event formatters to use for this event.
   */
  protected void publish(
        DCEvent dcEvent
      , DestinationConfig inCfg
      , Map<DestinationConfigType, IEventFormatter> inFormatters
    )
  {
    DestinationConfigType configType = inCfg.getConfigType( );

    IEventFormatter eventFormatter = inFormatters.get(configType);

    // A missing formatter or sender for this destination type is logged as an error and the event
    // is skipped, not raised.
    if (eventFormatter == null)
    {
      LOG_RES.logger( ).error("0205.0010",new Object[] { configType });
      return;
    }

    //get the sender for the configuration type
    IEventSender sender = _senders.get(configType);
    if (sender == null)
    {
      LOG_RES.logger( ).error("0205.0011",new Object[] { configType });
      return;
    }

    // An inactive sender means the event is not even formatted.
    if (sender.isActive( ))
    {

      Serializable content = formatEvent(eventFormatter, dcEvent, inCfg);

      // A null result from the formatter sends nothing to either sender.
      if (content != null)
      {
        //tell the sender to push the content
        //to whatever destination it got configured with.
        sendHere(sender, content);

        //is the debug sender running? then go there.
        if (_debugSender != null)
        { //only when a debug sender is registered

          if (_debugSender.isActive( ))
          {
            sendHere(_debugSender, content);
          }
        }
      }
    }
  }

  /**
   * Formats the event and returns a content object by calling the formatter
   * associated with the event formatter.
   * 
   * @param inFormatter
   *          The event formatter to use to format the event.
   * @param inEvent
   *          The event to be formatted.
   * @param inCfg
   *          The destination config object.
   * @return The serializable object that represents the formatted event.
   */
  protected Serializable formatEvent(
      IEventFormatter inFormatter
    , DCEvent inEvent
    , DestinationConfig inCfg
    )
  {
    Serializable returnObj = null;

    try
    {
      returnObj = inFormatter.format(inEvent, inCfg);
    }
    catch (PgMenException pgE)
    {
      //PgMenExceptions are passed on unchanged
      throw pgE;
    }
    catch (Throwable t)
    {
      Object[] params = new Object[]
        {
            inFormatter.getClass().getName()
          , t.getMessage( )
        };
      LOG_RES.logger( ).error(
          "0205.0004"
        , params
        , t
        );

      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0004",
        params,
        t,
        CLASS_LOADER
      );
    }
    return returnObj;
  }

  /**
   * Sends data to a destination specified with the IEventSender.
   * 
   * @param inSender
   *          The sender to use.
   * @param inObj
   *          The data to send.
   */
  protected void sendHere(
      IEventSender inSender
    , Serializable inObj
    )
  {
    try
    {
      inSender.send(inObj);
    }
    catch (PgMenException pgE)
    {
      //PgMenExceptions are passed on unchanged
      throw pgE;
    }
    catch (Throwable t)
    {
      Object[] params = new Object[] { inSender.getClass( ).getName( ), t.getMessage( ) };
      LOG_RES.logger( ).error(
         "0205.0005"
         , params
         , t
      );
      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0005",
        params,
        t,
        CLASS_LOADER
      );
    }
  }

  /**
   * Add an Event Formatter to the list of available event formatters.
   */
  public void addFormatter(IEventFormatter inFormatter) {
    LOG_RES.logger( ).debug("0205.0049",inFormatter);

    //determine if the formatter is already apart of
    //the list
    EventType eType = inFormatter.getEventType( );
    DestinationConfigType dType = inFormatter.getDestinationConfigType( );

    Map<DestinationConfigType, IEventFormatter> eventFormatters = _formatters
        .get(eType);
    // The inner map is created on the first formatter registered for an event type.
    if (eventFormatters == null)
    {
      eventFormatters = new HashMap<DestinationConfigType, IEventFormatter>( );
      _formatters.put(eType, eventFormatters);
    }

    //see if there is a formatter that already matches this event type and
    //dest config type.
    IEventFormatter existing = eventFormatters.get(dType);
    // Only one formatter per (event type, destination type). A second one is rejected with
    // PgMenException 0205.0007 and the first stays in place.
    if (existing == null)
    {
      eventFormatters.put(dType, inFormatter);
    }
    else
    {
      Object[] params = new Object[]
        {
            eType
          , dType
          , inFormatter.getClass( ).getName( )
        };
      LOG_RES.logger( ).error(
          "0205.0007"
        , params
        );

      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0007",
        params,
        CLASS_LOADER
      );
    }
  }

  /**
   * Remove an Event Formatter to the list of available event formatters.
   */
  public void removeFormatter(IEventFormatter inFormatter) {
    //determine if the formatter is already apart of
    //the list
    EventType eType = inFormatter.getEventType( );
    DestinationConfigType dType = inFormatter.getDestinationConfigType( );

    LOG_RES.logger( ).debug("0205.0050",new Object[] { eType, dType, inFormatter });

    Map<DestinationConfigType, IEventFormatter> eventFormatters = _formatters
        .get(eType);
    if (eventFormatters != null)
    {
      // Removal is by key, so whatever formatter holds this pair is removed, even a different
      // instance.
      eventFormatters.remove(dType);
      if (eventFormatters.size( ) == 0)
      {
        // Empty inner maps are dropped so publish sees null and takes its no-formatter path.
        _formatters.remove(eType);
      }
    }

  }

  /**
   * Add an Event sender to the list of available event senders.
   */
  public void addSender(IEventSender inSender) {
    LOG_RES.logger( ).debug("0205.0051",inSender);

    DestinationConfigType dType = inSender.getDestinationConfigType( );

    IEventSender existing = _senders.get(dType);

    // Only one sender per destination type; a duplicate is rejected and the existing sender kept.
    if (existing == null)
    {
      _senders.put(dType, inSender);
      // The DEBUG sender is also cached so every published event can be copied to it.
      if (DestinationConfigType.DEBUG == dType)
      {
        _debugSender = inSender;
      }
    }
    else
    {
      Object[] params = new Object[] {dType, inSender.getClass( ).getName( ) };

      LOG_RES.logger( ).error(
          "0205.0008"
        , params
        );

      throw new PgMenException(
        BUNDLE_NAME,
        "0205.0008",
        params,
        CLASS_LOADER
      );
    }
  }

  /**
   * Remove an Event sender from the list of available event senders.
   */
  public void removeSender(IEventSender inSender) {
    DestinationConfigType dType = inSender.getDestinationConfigType( );
    LOG_RES.logger( ).debug("0205.0052",new Object[] { dType, inSender });

    // Removal is by destination type, like removeFormatter, not by instance.
    _senders.remove(dType);
    //if it's the debug sender, we need clear the cache
    if (DestinationConfigType.DEBUG == dType)
    {
      _debugSender = null;
    }
  }

  /**
   * Determines if there is a sender registered for a particular
   * DestinationConfigType. This presumes that the sender was registered with
   * some particular Destination in mind.
   * 
   */
  public boolean isSenderRegisteredFor(DestinationConfigType inType) {
    return _senders.get(inType) != null;
  }

  /**
   * get the Executor pool bean used for reporting.
   */
  protected DCPool getReportingPool( ) {
    // A missing bean is not cached, so the lookup is repeated on every call until it succeeds.
    if(_reportingPool == null) {
      _reportingPool = (DCPool) ConfigUtil.getInstance( ).getBean( REPORTING_POOL_NAME );
      if(_reportingPool == null) {
        LOG_RES.logger( ).debug("0205.0009",new Object[] { REPORTING_POOL_NAME });
      }
    }
    return _reportingPool;
  }

  protected DCWorkQueue<DCProcessor> getReportWorkQueue( ) throws PgMenException {
    // Unlike the pool, a missing queue bean is an error and throws PgMenException 0205.0009.
    if(_reportWorkQueue == null) {
      _reportWorkQueue = (DCWorkQueue<DCProcessor>) ConfigUtil.getInstance( ).getBean(REPORTING_QUEUE_NAME);
      if(_reportWorkQueue == null) {
        LOG_RES.logger( ).error("0205.0009",new Object[] { REPORTING_QUEUE_NAME });
        throw new PgMenException(
          BUNDLE_NAME,
          "0205.0009",
          new Object[] { REPORTING_QUEUE_NAME },
          CLASS_LOADER
        );
      }
    }
    return _reportWorkQueue;
  }

  /**
   * Returns the live map, so changes made through it affect publishing directly.
   */
  protected Map<EventType, Map<DestinationConfigType, IEventFormatter>> formattersMap( ) {
    return _formatters;
  }

  protected Map<DestinationConfigType, IEventSender> sendersMap( ) {
    return _senders;
  }
}

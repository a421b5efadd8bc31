/*
 * Routes events to destinations by pairing one formatter and one sender per destination type.
 * Formatters are kept per event type in nested enum maps, senders are kept per destination type,
 * and both must be registered through addFormatter and addSender before publish can deliver
 * anything. Publishing looks up the event type's formatters, walks the policy's destination
 * configs, formats the event for each, and hands the result to the matching active sender.
 * Background tasks go through a reporting thread pool that is looked up as a bean on first use and
 * wired to a separately looked-up work queue before it is started.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.utils.BaseUtils;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/** Implementation of {@link com.zallador.pg.pgmen.events.IEventPublisher IEventPublisher} used by the base product. */
public class BaseEventPublisher implements IEventPublisher{

    /** Instance of {@link com.zallador.pg.logging.provider.ILoggingResources} used during
     *  logging.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                    .getLoggingResources(BaseEventPublisher.class,ILoggerProvider.LoggingFacility.MEN_EVENTS);

    /**
     * Passed to the exception provider in getPgMenException along with the bundle name from
     * getBundleName.
     */
    private final static ClassLoader CLASS_LOADER = LOG_RES.loader();

    // ----------------------------------------------
    //            Internal data members
    // ----------------------------------------------
    //Collection[Event type, Collection[Destination type, Formatter]]
    private Map<EventType, Map<DestinationConfigType, IEventFormatter>> formatters = null;

    //Collection[Destination type, Sender]
    private Map<DestinationConfigType, IEventSender> senders = null;

    //"debug" sender
    private IEventSender debugSender = null;

    // Thread pool for reporting
    private DCPool reportingPool = null;
    
    // Work queue for the reporting
    protected DCWorkQueue<DCProcessor> reportWorkQueue = null;

    //names of the beans
    public static final String REPORTING_POOL_NAME = "ReportingPool";
    /**
     * Bean names used by getReportingPool and getReportWorkQueue to look up the pool and its queue
     * from the configured bean provider.
     */
    public static final String REPORTING_QUEUE_NAME = "ReportingWorkQueue";

    /**
     * Default constructor.
     */
    public BaseEventPublisher() {
        // EnumMap keys must be non-null enum constants, so registering a formatter or sender whose
        // type is null fails on put, while lookups with a null key simply return null.
        formatters = new EnumMap<>(EventType.class);
        senders = new EnumMap<>(DestinationConfigType.class);
    }

    /**
     * Bundle name of this class's logging resources, used as the message bundle for exceptions
     * built in getPgMenException.
     */
    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /**
     * Only the two-argument publishEventAsync is implemented; this single-argument form always
     * throws.
     */
    @Override
    public void publishEventAsync(Event inEvent) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Hands the task to the reporting pool's executor without waiting for it to run.
     */
    @Override
    public void publishAsync(DCProcessor task ) {

        // Logs the task's class name before submitting.
        LOG_RES.logger().trace("0205.0043", new Object[] { task.getClass().getName() });
        
        // Getting the pool may trigger its lazy lookup and start-up; it is null when the bean is
        // absent.
        DCPool pool = getReportingPool();
        
        ExecutorService poolService = null;
        // When either the pool or its executor is missing, the task is dropped with nothing logged
        // at this point.
        if(pool != null) {
            poolService = pool.getPool();
        }
        
        if(poolService != null) {
            try {
                // A rejected submission, for example when the reporting queue is full, is logged
                // at trace and debug level and the task is dropped rather than thrown back to the
                // caller.
                poolService.submit(task);
            } catch(RejectedExecutionException rje) {
                LOG_RES.logger().trace("0205.0013", new Object[] { task.getClass().getName() });
                LOG_RES.logger().debugString(() -> "Queue limit exceeded.Increase the ReportingQueue size in extended settings");
            }
        }
    }

    /**
     * Publishes the event to every destination configured in the policy.
     * @param inEvent the event to publish. If policy
     * configuration specifies multiple
     * {@link com.zallador.pg.pgmen.policy.config.DestinationConfig DestinationConfig} objects
     * ({@link com.zallador.pg.pgmen.policy.config.DestinationConfigType DestinationConfigType}s),
     * the event formatter may return objects of
     * different types for different destination types.
     * @param inInfo policy configuration.
     */
    @Override
    public void publish(DCEvent inEvent, IPolicyInfo inInfo) {
        // Three gates apply in order: the policy must support the event type, at least one
        // formatter must be registered for that type, and the policy must have at least one
        // destination config; failing any gate only logs at debug level.
        EventType eType = inEvent.getEventType();
        if (inInfo.isEventTypeSupported(eType)) {
            Map<DestinationConfigType, IEventFormatter> eventFormatters = formatters.get(eType);
            if ((eventFormatters != null) && (eventFormatters.isEmpty() == false)) {
                // The destination map is read once and reused for both the trace message and the
                // loop below.
                IPolicyInfo polInfo = inInfo;
                Map<DestinationConfigType, DestinationConfig> infoDests = polInfo.getDestinationConfigs();
                EventSender.traceLogInvoke(inEvent, "publish eventType " + eType.toString() + ", api: " + polInfo.getApiName() +
                                                                     ", destination: " + ((infoDests == null) ? null : infoDests));
                if ((infoDests != null) && (infoDests.isEmpty() == false)) {
                    // Each destination is published independently. If destinations A and B are
                    // configured and sending to A throws an exception that
                    // EventSender.isPgMenException recognizes, the loop goes on to B; any other
                    // runtime exception stops the loop and propagates, so B is not published.
                    for (DestinationConfig destConfig: infoDests.values()) {
                        try {
                            publish(inEvent, destConfig, eventFormatters);
                        } catch(RuntimeException pgE) {
                            if (EventSender.isPgMenException(pgE)) {
                                //already logged - publishing to the next destination...
                                continue;
                            }
                            //we will only allow runtime exceptions to be thrown
                            throw pgE;
                        }
                    }
                } else {
                    LOG_RES.logger().debug("0205.0046", new Object[] { polInfo.getPolicyType() });
                }
            } else {
                LOG_RES.logger().debug("0205.0045", new Object[] { eType });
            }
        } else {
            //do nothing - no reporting policy - nothing else to report
            LOG_RES.logger().debug("0205.0048", new Object[] { inEvent.getEventType(), inInfo.getPolicyType() });
        }
    }

    /**
     * Publishes the specified event to the specified destination.
     * @param inEvent the event to publish.
     * @param inCfg destination configuration.
     */
    @Override
    public void publish(DCEvent inEvent, DestinationConfig inCfg) {
        // Skips the policy checks and publishes straight to the one given destination, provided
        // formatters exist for the event's type.
        EventType eType = inEvent.getEventType();
        Map<DestinationConfigType, IEventFormatter> eventFormatters = formatters.get(eType);
        if ((eventFormatters == null) || (eventFormatters.isEmpty() == true)) {
            LOG_RES.logger().debug("0205.0047", new Object[] { eType });
        } else {
            publish(inEvent, inCfg, eventFormatters);
        }
    }
    
    
    /**
     * Publishes the event asynchronously to the specified destination.
     * Failures are logged and not propagated to the caller.
     * @param inEvent the event to publish.
     * @param dcConfig destination configuration.
     */
    public void publishEventAsync(Event inEvent , DestinationConfig dcConfig) {
        
            // Runs on CompletableFuture's default asynchronous executor, not the reporting pool.
            // The returned future is discarded, so its boolean result goes unread and any
            // exception is only logged at debug level.
            CompletableFuture.supplyAsync(() -> {
                try {
                    EventType eType = inEvent.getEventType();
                    Map<DestinationConfigType, IEventFormatter> eventFormatters = formatters.get(eType);
                    if ((eventFormatters == null) || (eventFormatters.isEmpty() == true)) {
                        LOG_RES.logger().debug("0205.0047", new Object[] { eType });
                    } else {
                        publish(inEvent, dcConfig, eventFormatters);
                    }
                } catch(Exception e) {
                    LOG_RES.logger().debugString(() -> "Exception while emitting event to the destination::" + dcConfig.getConfigType());
                    LOG_RES.logger().debugString(() -> "Exception::" + e.getMessage());
                    return false;
                }
                return true;
            });
    }

    /*
     *  Formats the event for the destination and sends it through the registered sender.
     */
    protected void publish(Event event, DestinationConfig inCfg, Map<DestinationConfigType, IEventFormatter> inFormatters) {
        // A missing formatter or sender for the destination type is logged as an error and the
        // method returns normally, so a policy-wide publish goes on to its next destination.
        DestinationConfigType configType = inCfg.getConfigType();
        IEventFormatter eventFormatter = inFormatters.get(configType);
        if (eventFormatter == null) {
            LOG_RES.logger().error("0205.0010", new Object[] { configType });
        } else {
            IEventSender sender = senders.get(configType);
            EventSender.traceLogInvoke(event, "publish to " + configType + ", sender: " + (sender == null ? "NULL" : (sender + ", active: " + sender.isActive())));
            if (sender == null) {
                LOG_RES.logger().error("0205.0011", new Object[] { configType });
            } else if (sender.isActive() == true) {
                // A null formatting result means nothing is sent, not even to the debug sender.
                Serializable content = formatEvent(eventFormatter, event, inCfg);
                if (content != null) {
                    //send the event
                    sendHere(sender, content);
                    
                    // The debug sender receives the same content only after the main send
                    // succeeds, because an exception from the main send leaves this method before
                    // this point.
                    if ((debugSender != null) && (debugSender.isActive() == true)) {
                        sendHere(debugSender, content);
                    }
                }
            }
        }
    }

    /**
     * Turns every formatter failure into the logged exception built by getPgMenException under key
     * 0205.0004, except runtime exceptions that EventSender.isPgMenException already recognizes,
     * which pass through unchanged so they are not logged a second time.
     */
    protected Serializable formatEvent(IEventFormatter inFormatter, Event inEvent, DestinationConfig inCfg) {
        Serializable returnObj = null;
        try {
            returnObj = inFormatter.format(inEvent, inCfg);
        } catch(RuntimeException pgE) {
            if (EventSender.isPgMenException(pgE)) {
                throw pgE;
            }
            throw getPgMenException("0205.0004", new Object[] { inFormatter.getClass().getName(), pgE.getMessage() }, pgE);
        } catch(Exception t) {
            //throw pgmenException
            throw getPgMenException("0205.0004", new Object[] { inFormatter.getClass().getName(), t.getMessage() }, t);
        } 
        return returnObj;
    }  

    /**
     * Same wrapping rule as formatEvent, with key 0205.0005 and the sender's class name in the
     * message.
     */
    protected void sendHere(IEventSender inSender, Serializable inObj) {
        try {
            inSender.send(inObj);
        } catch(RuntimeException pgE) {
            if (EventSender.isPgMenException(pgE)) {
                throw pgE;
            }
            throw getPgMenException("0205.0005", new Object[] { inSender.getClass().getName(), pgE.getMessage() }, pgE);
        } catch(Exception t) {
            throw getPgMenException("0205.0005", new Object[] { inSender.getClass().getName(), t.getMessage() }, t);
        }
    }

    // ------------------------------------------------------------------------
    //    Implementation of IEventPublisher interface
    // ------------------------------------------------------------------------

    /**
     * Registers the {@link com.zallador.pg.pgmen.events.IEventFormatter IEventFormatter} with this
     * publisher.
     * @param inFormatter formatter to register.
     */
    @Override
    public void addFormatter(IEventFormatter inFormatter) {
        // Each event type and destination type pair holds at most one formatter; registering a
        // second one for the same pair logs an error and throws, leaving the first one in place.
        LOG_RES.logger().debug("0205.0049", new Object[] { inFormatter });
        EventType eType = inFormatter.getEventType();
        DestinationConfigType dType = inFormatter.getDestinationConfigType();
        //get formatters for that event type
        Map<DestinationConfigType, IEventFormatter> eventFormatters = formatters.get(eType);
        // The inner map for an event type is created on its first formatter and removed again by
        // removeFormatter once it becomes empty, so publish treats a missing map and an empty one
        // alike.
        if (eventFormatters == null) {
            //add it
            eventFormatters = new EnumMap<DestinationConfigType, IEventFormatter>(DestinationConfigType.class);
            formatters.put(eType, eventFormatters);
        }
        IEventFormatter existing = eventFormatters.get(dType);
        if (existing == null) {
            eventFormatters.put(dType, inFormatter);
        } else {
            throw getPgMenException("0205.0007", new Object[] { eType, dType, inFormatter.getClass().getName() }, null);
        }
    }

    /**
     * Removes an {@link com.zallador.pg.pgmen.events.IEventFormatter IEventFormatter} from this
     * publisher that was previously registered with
     * {@link
     * #addFormatter(com.zallador.pg.pgmen.events.IEventFormatter)
     * addFormatter(IEventFormatter)}.
     * @param inFormatter formatter to remove.
     */
    public void removeFormatter(IEventFormatter inFormatter) {
        // Removal goes by the formatter's event type and destination type, not by identity, so
        // whatever formatter is registered for that pair is removed, even if it is a different
        // instance from the argument.
        EventType eType = inFormatter.getEventType();
        DestinationConfigType dType = inFormatter.getDestinationConfigType();
        LOG_RES.logger().debug("0205.0050", new Object[] { eType, dType, inFormatter });
        Map<DestinationConfigType, IEventFormatter> eventFormatters = formatters.get(eType);
        if (eventFormatters != null) {
            eventFormatters.remove(dType);
            if (eventFormatters.isEmpty() == true) {
                //no more formatters for the given event type
                formatters.remove(eType);
            }
        }
    }

    /**
     * Registers the {@link com.zallador.pg.pgmen.events.IEventSender IEventSender} with this
     * publisher.
     * @param inSender sender to register.
     */
    @Override
    public void addSender(IEventSender inSender) {
        // Only one sender per destination type; a duplicate logs an error and throws, and the
        // existing sender stays registered.
        LOG_RES.logger().debug("0205.0051", new Object[] { inSender });
        DestinationConfigType dType = inSender.getDestinationConfigType();
        IEventSender existing = senders.get(dType);
        if (existing == null) {
            senders.put(dType, inSender);
        } else {
            throw getPgMenException("0205.0008", new Object[] { dType, inSender.getClass().getName() }, null);
        }
    }

    /**
     * Removes an {@link com.zallador.pg.pgmen.events.IEventSender IEventSender} from this
     * publisher that was previously registered with
     * {@link
     * #addSender(com.zallador.pg.pgmen.events.IEventSender)
     * addSender(IEventSender)}.
     * @param inSender sender to remove.
     */
    @Override
    public void removeSender(IEventSender inSender) {
        // Like removeFormatter, this removes whichever sender is registered for the type, not
        // specifically the instance passed in.
        DestinationConfigType dType = inSender.getDestinationConfigType();
        LOG_RES.logger().debug("0205.0052", new Object[] { dType, inSender });
        senders.remove(dType);
    }

    /**
     * Returns whether the {@link com.zallador.pg.pgmen.events.IEventSender IEventSender} has been
     * registered for the specified
     * {@link
     * com.zallador.pg.pgmen.policy.config.DestinationConfigType DestinationConfigType}.
     * @param inType type of the sender's destination.
     * @return {@code true} if {@link com.zallador.pg.pgmen.events.IEventSender IEventSender} has
     * been registered for the specified
     * {@link
     * com.zallador.pg.pgmen.policy.config.DestinationConfigType DestinationConfigType},
     * {@code false} otherwise.
     */
    @Override
    public boolean isSenderRegisteredFor(DestinationConfigType inType) {
        return (senders.get(inType) != null);
    }   
    
    
    /**
     * Synchronized so that concurrent first calls look up and configure the pool only once. When
     * the bean is absent nothing is cached, so each later call looks it up again and returns null
     * until it appears.
     */
    public synchronized DCPool getReportingPool() {

        if (reportingPool == null) {

                reportingPool = (DCPool) ConfigProvider.getInstance().getBeanProvider()
                                .getBean(REPORTING_POOL_NAME);

                if (reportingPool == null) {
                    LOG_RES.logger().debug("0205.0009", new Object[] { REPORTING_POOL_NAME });
    
                } else {
                    // The pool is destroyed before it is reconfigured and only started again by
                    // init() after the queue and thread limits are set, so the new settings take
                    // effect when it starts.
                    reportingPool.destroy();
                    reportingPool.setWorkQueue(getReportWorkQueue());
                    
                    // Thread limits come from the extended properties and are applied only when
                    // positive; zero or a negative value keeps the pool's own setting.
                    int minThreads = BaseUtils.getPropertyAsInteger(
                                    "extended",
                                    "events.reportingPool.minThreads");

                    
                    int maxThreads = BaseUtils.getPropertyAsInteger(
                                    "extended",
                                    "events.reportingPool.maxThreads");
                    
                    if (minThreads > 0) {
                        reportingPool.setMinThreads(minThreads);
                    }
                    
                    if (maxThreads > 0) {
                        reportingPool.setMaxThreads(maxThreads);
                    }
                   

                    reportingPool.init();

                }

        }        
        return reportingPool;
    }
    
    /**
     * Not synchronized itself; within this class it is only reached from getReportingPool, which
     * holds the lock. Unlike a missing pool, a missing queue bean throws.
     */
    public DCWorkQueue<DCProcessor> getReportWorkQueue() {
        if(reportWorkQueue == null) {
            reportWorkQueue = (DCWorkQueue<DCProcessor>) 
                    ConfigProvider.getInstance().getBeanProvider().getBean(REPORTING_QUEUE_NAME);
            if(reportWorkQueue == null) {
                throw getPgMenException("0205.0009", new Object[] { REPORTING_QUEUE_NAME }, null);
            }
            
            // Capacity from the extended properties is applied only when positive, otherwise the
            // queue keeps its bean-defined capacity; a full queue is what makes publishAsync's
            // submissions be rejected.
            int queueSize = BaseUtils.getPropertyAsInteger(
                    "extended",
                    "events.reportingQueue.size");
            
            if (queueSize > 0) {
                reportWorkQueue.setQueueCapacity(queueSize);
            }
        }
        return reportWorkQueue;
    }
      
    
    // ------------------------------------------------------------------------
    //                             Protected accessors
    // ------------------------------------------------------------------------
    protected Map<EventType, Map<DestinationConfigType, IEventFormatter>> formattersMap() {
        return formatters;
    }

    /**
     * Returns the live sender map, shared with publish and the registration methods.
     */
    protected Map<DestinationConfigType, IEventSender> sendersMap() {
        return senders;
    }

    /**
     * Logs the key at error level and then throws the provider's exception itself, so it never
     * returns normally; the declared return type only lets callers write throw in front of the
     * call. With a cause, the cause is both logged and attached to the thrown exception.
     */
    private RuntimeException getPgMenException(String inKey, Object[] inParams, Throwable inThrow) {
        if (inThrow == null) {
            LOG_RES.logger().error(inKey, inParams);
        } else {
            LOG_RES.logger().error(inKey, inParams, inThrow);
        }
        if (inThrow != null) {
            throw IExceptionProvider.inst().getException(null, getBundleName(), inKey, inParams, inThrow, CLASS_LOADER);
        }
        throw IExceptionProvider.inst().getException(null, getBundleName(), inKey, inParams, CLASS_LOADER);
    }
}

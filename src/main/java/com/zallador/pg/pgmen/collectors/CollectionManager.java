package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.IMetricQueue;
import com.zallador.pg.pgmen.IMetricReporter;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PgMenFactory;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.events.EventFactory;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.ConfigUtil;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Process-wide singleton. It hands data-collection tasks for invoke events to the collection pool
 * and routes accumulator add, remove and update calls to the MetricAccumulatorCache held by
 * CacheManager.
 */
@SuppressWarnings("unused") public class CollectionManager implements IMetricQueue, IMetricReporter
{
   protected static final PGLoggingResources LOG_RES = new PGLoggingResources(CollectionManager.class, PGLoggingResources.LoggingFacility.MEN);
   protected final String BUNDLE_NAME = LOG_RES.bundleName();
   protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
   private static CollectionManager _me = null;
   protected DCWorkQueue<DCProcessor> _workQueue = null;
   protected DCPool _pool = null;
   public static final String COLLECTION_QUEUE_NAME = "CollectionWorkQueue";
   public static final String COLLECTION_POOL_NAME = "CollectionPool";

   private CollectionManager()
   {

   }

   /**
    * Created lazily on first use. The method is synchronized so that concurrent first calls all
    * get the same instance.
    */
   public static synchronized CollectionManager inst()
   {
      if (_me == null)
      {
         _me = new CollectionManager();
      }
      return _me;
   }


   /**
    * Fetches the Collection work queue
    * 
    * @return DCWorkQueue <DCProcessor>
    */
   protected DCWorkQueue <DCProcessor> getWorkQueue() throws PgMenException
   {
      // Looked up from ConfigUtil on every call. A missing bean is logged and raised as
      // PgMenException, so callers never receive null.
      DCWorkQueue <DCProcessor> workQueue = (DCWorkQueue <DCProcessor>)ConfigUtil.getInstance().getBean(COLLECTION_QUEUE_NAME);
      if (workQueue == null)
      {
         LOG_RES.logger().error("0200.0012", new Object[] { COLLECTION_QUEUE_NAME });
         throw new PgMenException(BUNDLE_NAME, "0200.0012", new Object[] { COLLECTION_QUEUE_NAME }, CLASS_LOADER);
      }
      return workQueue;
   }

   /**
    * Fetches the DC Thread Pool
    * 
    * @return DCPool
    */
   protected DCPool getCollectionPool() throws PgMenException
   {
      // Returns the bean registered under COLLECTION_POOL_NAME as is, without the null check that
      // getWorkQueue applies.
      return (DCPool)ConfigUtil.getInstance().getBean(COLLECTION_POOL_NAME);
   }

   /**
    * Submits a data collection task for the Service Invocation Event to the
    * collection pool
    * 
    * @param evt ServiceInvokeEvent
    */
   @Override public void publish(ServiceInvokeEvent evt) throws PgMenException
   {
      // Don't schedule DC if the config bean is null or the event has already
      // been published
      if ((PgMenFactory.getConfigBean() == null) || (evt.getState() == ServiceInvokeEvent.State.PUBLISHED))
      {
         // Without a config bean nothing is collected. An event already in PUBLISHED state is
         // ignored, so each event is submitted at most once however often publish is called.
         return;
      }

      // Convey that the event has been scheduled for DC; Don't re-process the
      // event in future
      evt.setStatePublished();

      // Organize the data collection processing
      DataCollectionProcessor dcTask = new DataCollectionProcessor(evt);
      // The event was marked published before submission. If the pool rejects the task, the
      // rejection is only traced and the event is never retried or collected.
      try
      {
         getCollectionPool().getPool().submit(dcTask);
      }
      // Trace and swallow pool full exception
      catch (RejectedExecutionException rje)
      {
         LOG_RES.logger().trace("0200.0013", new Object[] { evt.getSessionId(),

         dcTask.getClass().getName() });

      }

   }


   /**
    * Returns the Performance Metrics collected for the supplied service
    */
   @Override public PerfDataEvent getCurrentMetricsInfo(String serviceName) throws PgMenException
   {
      PerfDataEvent perfData = null;
      // Performance data lives under the fixed policy name "_PerfDataPolicy_". If no such policy
      // exists for the service, the result is null.
      IPolicyInfo policyInfo = PgMenPolicyManager.inst().getPolicyInfo("_PerfDataPolicy_", PolicyType.PerformanceData, serviceName);

      if (policyInfo != null)
      {
         PolicyAction perfAction = new PolicyAction(policyInfo);
         int currentInterval = IntervalManager.inst().getCurrentInterval();
         // The accumulator is keyed by the service name taken from the policy, not by the
         // serviceName argument.
         String macMapKey = policyInfo.getServiceName();

         // Only the accumulator for the current interval counts. If none is active yet, null is
         // returned instead of an empty event.
         Accumulator acc = getMacCache().getActiveAccumulator(macMapKey, perfAction, currentInterval);
         if (acc != null)
         {
            perfData = (PerfDataEvent)EventFactory.inst().createEvent(acc, EventType.PerformanceData);
         }
      }

      return perfData;

   }

   /**
    * Initializes the MetricAccumulator cached against the PolicyAction
    * 
    * @param PolicyAction policyAction
    */
   public void initAccumulator(PolicyAction policyAction)
   {
      // Stays null unless the policy is an SlaPolicyInfo. This includes the case where no policy
      // is found, since instanceof is false for null.
      List<String> consumerNames = null;

      IPolicyInfo policyInfo = PgMenPolicyManager.inst().getPolicyInfo(policyAction.getIncCacheKey());
      if (policyInfo instanceof SlaPolicyInfo)
      {
         consumerNames = ((SlaPolicyInfo)policyInfo).getConsumers();
      }
      // create an Accumulator instance and add to cache under the mapKey
      getMacCache().addAccumulator(policyAction, consumerNames);
   }

   /**
    * Removes the MetricAccumulator cached against the macCacheKey
    * 
    * @param String macCacheKey
    * @return void
    */
   public void removeMacKey(String macCacheKey) throws PgMenException
   {
      // No tallies and removeKey true, so the cache is told to drop the key itself and not only
      // its completed tallies.
      removeAccumulator(macCacheKey, null, true);
   }


   /**
    * Removes the MetricAccumulator cached against the macCacheKey
    * 
    * @param String macCacheKey
    * @param List <MacMapHashkey> completedTallies
    * @return List <Accumulator> the removed accumulators
    */
   public List <Accumulator> removeAccumulator(String macCacheKey, List <MacMapHashkey> completedTallies) throws PgMenException
   {
      return removeAccumulator(macCacheKey, completedTallies, false);
   }


   /**
    * Removes the MetricAccumulators cached against the PolicyActionKey
    * 
    * @param PolicyActionKey inPolActionKey
    * @return List <Accumulator> the removed accumulators
    */
   public List <Accumulator> removeAccumulator(PolicyActionKey inPolActionKey) throws PgMenException
   {
      return getMacCache().removeAccumulators(inPolActionKey);
   }


   /**
    * Removes the MetricAccumulator cached against the macCacheKey
    * 
    * @param String macCacheKey
    * @param List <MacMapHashkey> completedTallies
    * @param boolean removeKey
    * @return List <Accumulator> the removed accumulators
    */
   List <Accumulator> removeAccumulator(String macCacheKey, List <MacMapHashkey> completedTallies, boolean removeKey) throws PgMenException
   {
      // A null tally list counts as empty here, but only to choose the log message. The list is
      // passed to the cache unchanged, null included.
      int tallySz = completedTallies == null ? 0 : completedTallies.size();

      // The guard avoids building the argument array when debug logging is off.
      if (LOG_RES.logger().isDebugEnabled())
      {
         if (tallySz == 0)
         {
            LOG_RES.logger().debug("0200.0017", macCacheKey);
         }
         else
         {
            LOG_RES.logger().debug("0200.0018", new Object[] { completedTallies, macCacheKey });
         }
      }

      List <Accumulator> removedAccs = getMacCache().removeAccumulators(macCacheKey, completedTallies, removeKey);

      return removedAccs;
   }


   /**
    * Increments the breach count of the MetricAccumulator cached for the
    * alerted policy's service and the supplied hash key
    * 
    * @param AlertedPolicyInfo alertPolicy
    * @param PolicyActionKey policyActionKey
    * @param MacMapHashkey macHashkey
    * @return Accumulator
    */
   public Accumulator incrementBreachCount(AlertedPolicyInfo alertPolicy, PolicyActionKey policyActionKey, MacMapHashkey macHashkey) throws PgMenException
   {
      // The cache entry is found by the alerted policy's service name together with macHashkey.
      return getMacCache().incrementBreachCount(alertPolicy.getServiceName(), macHashkey);
   }


   /**
    * Fetched from CacheManager on every call instead of being held in a field.
    */
   MetricAccumulatorCache getMacCache()
   {
      return CacheManager.inst().getMetricAccumulatorCache();
   }

}

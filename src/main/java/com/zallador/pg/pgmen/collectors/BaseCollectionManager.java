package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.IMetricQueue;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.BaseCacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.pgmen.processors.BaseDataCollectionProcessor;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.readers.DCPool;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.utils.BaseUtils;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;

/**
 * Helps to create data collection pool and assigns threads for the publish method
 *
 */
public class BaseCollectionManager implements IMetricQueue {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseCollectionManager.class, ILoggerProvider.LoggingFacility.MEN);
	protected final ClassLoader                    CLASS_LOADER      = LOG_RES.loader();
	
	/** Collection pool spring bean name */
	public static final String COLLECTION_POOL_NAME      = "CollectionPool";

	/** Collection workqueue spring bean name */
	public static final String COLLECTION_QUEUE_NAME     = "CollectionWorkQueue";

	/** The collection worker pool */
	protected volatile DCPool                      _collectionPool   = null;

	/** Collection worker pool work queue of DCProcessors */
	protected DCWorkQueue<DCProcessor>             _collectionWorkQueue   = null;


	/**
	 * Instance helper
	 * 
	 * @return the singleton instance
	 */
	public static BaseCollectionManager inst() {
		// Looks the bean up on every call. A bean of any other type registered under "metricQueue"
		// fails here with a ClassCastException.
		BaseCollectionManager collectionMgr = (BaseCollectionManager) ConfigProvider.getInstance().getBeanProvider().getBean("metricQueue");	
		return collectionMgr;
	}
	
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	@Override
	public void publish(final ServiceInvokeEvent evt) throws RuntimeException {
		// Give access to derived classes to determine if it's okay to publish
		if (canPublish()) {
			// Skip events that were already published
			if (evt.getState() != ServiceInvokeEvent.State.PUBLISHED) {
				// The event is marked before submit. If its task is then rejected, the event stays
				// PUBLISHED, and a later publish call skips it instead of retrying.
				evt.setStatePublished();
				BaseDataCollectionProcessor dcTask = createDataCollectionProcessor(evt);
				try {
					getCollectionPool().getPool().submit(dcTask);
				} catch (RejectedExecutionException rje) {
					// When the work queue is full the event is dropped. The rejection is logged at
					// trace and debug level and is never rethrown to the caller.
					LOG_RES.logger().trace("0200.0013",new Object[]{evt.getSessionId(), dcTask.getClass().getName()});
					LOG_RES.logger().debugString(() -> "Queue limit exceeded.Increase the collectionQueue size in extended settings");
				}
			}
		}
	}

	/**
	 * Lazy-loads the collection pool
	 * 
	 * @return the collection pool instance
	 * @throws RuntimeException
	 */
	private DCPool getCollectionPool() throws RuntimeException {
		// this local variable allows us to save reads on volatile (which is
		// a cheaper operation).
		DCPool collectionPool = _collectionPool;
		// Fast path: once the pool is set, no lock is taken.
		if (collectionPool == null) {
			synchronized (this) {
				// Re-read under the lock, so two threads that both passed the first check build
				// the pool only once.
				collectionPool = _collectionPool;
				if (collectionPool == null) {
					collectionPool = (DCPool) ConfigProvider.getInstance().getBeanProvider().getBean(COLLECTION_POOL_NAME);
					// The bean is reconfigured between destroy() and init(). _collectionPool is
					// assigned only after init(), so other threads never see a pool that is still
					// being set up.
					collectionPool.destroy();
					collectionPool.setWorkQueue(getWorkQueue());
					// Set collection pool min/max threads from extended (if not zero)
					int minThreads = BaseUtils.getPropertyAsInteger("extended",
							"events.collectionPool.minThreads");
					int maxThreads = BaseUtils.getPropertyAsInteger("extended",
							"events.collectionPool.maxThreads");
					// A zero or negative setting keeps the thread limits the bean already has.
					if (minThreads > 0) {
						collectionPool.setMinThreads(minThreads);
					}
					if (maxThreads > 0) {
						collectionPool.setMaxThreads(maxThreads);
					}
					collectionPool.init();
					_collectionPool = collectionPool;
				}
			}
		}
		return _collectionPool;
	}

	/**
	 * Lazy loads the collection work queue
	 * 
	 * @return queue
	 * @throws RuntimeException
	 */
	@SuppressWarnings({ "unchecked" })
	public DCWorkQueue<DCProcessor> getWorkQueue() {
		// This method is not synchronized itself. When getCollectionPool calls it, it runs under
		// that method's lock.
		if (_collectionWorkQueue == null) {
			_collectionWorkQueue = (DCWorkQueue) ConfigProvider.getInstance().getBeanProvider().getBean(COLLECTION_QUEUE_NAME);
			if (_collectionWorkQueue == null) {
				LOG_RES.logger().error("0200.0012", new Object[]{COLLECTION_QUEUE_NAME});
				// A missing queue bean is fatal. It is logged with the same message key, and the
				// exception from the provider is thrown.
				throw IExceptionProvider.inst().getException(null, getBundleName(), "0200.0012", new Object[]{COLLECTION_QUEUE_NAME}, CLASS_LOADER);
			}
			// Set collection queue size from extended (if not zero)
			int queueSize = BaseUtils.getPropertyAsInteger("extended",
					"events.collectionQueue.size");
			// A zero or negative setting keeps the bean's own capacity.
			if (queueSize > 0) {
				_collectionWorkQueue.setQueueCapacity(queueSize);
			}
		}
		return _collectionWorkQueue;
	}

	/**
	 * Allows derived classes to determine if it's okay to publish events
	 * 
	 * @return boolean if it's okay to publish
	 */
	protected boolean canPublish() {
		// Always true here. Subclasses override it to suppress publishing.
		return true;
	}

	/**
	 * Factory for data collection processor. Derived classes can use their own
	 * types. This processor implementation can be configured with the common
	 * reader.
	 * 
	 * @param evt
	 *            event for processing
	 * 
	 * @return the data collection processor
	 */
	protected BaseDataCollectionProcessor  createDataCollectionProcessor(ServiceInvokeEvent evt) {
		return new BaseDataCollectionProcessor(evt);
	}
	
	
	/**
	 * Adds an accumulator for the given policy action, with the consumers of
	 * its SLA policy if there is one.
	 *  
	 * @param policyAction the policy action
	 */
	public void initAccumulator(final PolicyAction policyAction) {
		
		List<String> consumerNames = null;
		IPolicyInfo policyInfo = PgMenPolicyManager.inst().getPolicyInfo(policyAction.getIncCacheKey());
		// Scoped policies are unwrapped first, so an SLA policy inside a scope still supplies its
		// consumers. Any other policy type leaves consumerNames null.
		IPolicyInfo wrappedIPolicyInfo = BaseConfigManager.getWrappedIPolicyInfo(policyInfo);
		if (wrappedIPolicyInfo instanceof SlaPolicyInfo) {
			consumerNames = ((SlaPolicyInfo) wrappedIPolicyInfo).getConsumers();
		}
		getMacCache().addAccumulator(policyAction, consumerNames);
		
	}
	
	/**
	 * 
	 * @return MetricAccumulatorCache instance
	 */
	protected MetricAccumulatorCache getMacCache() {
		return BaseCacheManager.inst().getMetricAccumulatorCache();
	}
	
	/**
	 * 
	 * @param inPolActionKey policy action key
	 * @return List of Accumulators for given policyAction key
	 */
	public List<Accumulator> removeAccumulator(final PolicyActionKey inPolActionKey) {

		return getMacCache().removeAccumulators(inPolActionKey);
	}
	
	/**
	 * 
	 * @param apiID APIID
	 * @param policyActionKey policy action key
	 * @param macHashkey metric accumulator map hashkey
	 * @return Accumulator on which breach count incremented
	 */
	public Accumulator incrementBreachCount(final String apiID, final PolicyActionKey policyActionKey, final MacMapHashkey macHashkey) {
		
		return getMacCache().incrementBreachCount(apiID, macHashkey);
	}
}

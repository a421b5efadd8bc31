package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.IntervalCacheListener;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Entries are keyed by PolicyActionKey.serializeAsString() and hold PolicyAction values.
 */
public class EhcacheIntervalNotificationCache extends EhcacheCacheImplementationBase implements
		IntervalNotificationCache {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheIntervalNotificationCache.class,
			PGLoggingResources.LoggingFacility.MEN_INTERVAL_MGR);

	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	public final static String CACHE_NAME = "IntervalNotificationCache";
	protected GenericEntryListener eventCallback = null;

	public EhcacheIntervalNotificationCache(CacheManager inFacade) {
		super(inFacade, CACHE_NAME);
		// Registers the entry listener at construction. open() adds one only when none is held, so
		// a later open() does not add a second.
		this.open();
	}

	/**
	 * Registers the action to interval notification and sets the run interval
	 * frequency, computed from the given Schedule and the configured tick
	 * interval.
	 */
	@Override
	public void registerAction(PolicyAction inAction, Schedule inSchedule) throws PgMenException {
		// Null arguments are logged at debug and ignored rather than rejected.
		if (inAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "registerAction", "policyAction", inAction });
			return;
		} else if (inSchedule == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "registerAction", "runSchedule", inSchedule });
			return;
		}

		// The run frequency is set on the action before caching, so the cached entry carries it.
		int tickInterval = ConfigManager.inst().getConfigurationBean().getTickInterval();
		int runInterval = inSchedule.calculateRunIntervalFrequency(tickInterval);

		inAction.setTickIntervalFrequency(runInterval);

		// The same key names both the lock and the cache entry.
		final PolicyActionKey policyKey = inAction.getIncCacheKey();

		executeWithWriteLock(new KeyedOperation<PolicyActionKey>(policyKey) {
			@Override
			public void run() {
				doAdd(policyKey, inAction);
			}
		});

	}

	/**
	 * Adds the action under the given key. An action already cached under the
	 * same key is removed first and a warning is logged.
	 *
	 * @param inKey
	 * @param inAction
	 */
	protected void doAdd(PolicyActionKey inKey, PolicyAction inAction) {

		Ehcache myCache = getCache();

		// The serialized string is the real key, so keys with equal serializations share one
		// entry.
		String keyInCache = inKey.serializeAsString();

		PolicyAction existingAction = retrieveAction(myCache, inKey);
		if (existingAction != null) {
			LOG_RES.logger().warn("0204.0004", new Object[] { inKey });
			// Removing before the put means listeners see elementDeleted then elementInserted, not
			// elementUpdated.
			myCache.remove(keyInCache);
		}

		myCache.put(new Element(keyInCache, inAction));
	}

	protected PolicyAction retrieveAction(PolicyActionKey inKey) {
		return retrieveAction(getCache(), inKey);
	}

	/**
	 * Reads take no lock. A cached value that is not a PolicyAction makes the cast throw.
	 */
	protected PolicyAction retrieveAction(Ehcache inCache, PolicyActionKey inKey) {
		PolicyAction returnAction = null;

		String keyInCache = inKey.serializeAsString();
		Element elem = inCache.get(keyInCache);
		if (elem != null)
			returnAction = (PolicyAction) elem.getValue();

		return returnAction;
	}

	/**
	 * Removes the entry for the action's PolicyActionKey from the
	 * IntervalNotificationCache and removes its accumulator.
	 *
	 * @param policyAction
	 */
	@Override
	public void unregisterAction(PolicyAction policyAction) throws PgMenException {
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "unregisterAction", "policyAction", policyAction });
			return;
		}

		final PolicyActionKey policyKey = policyAction.getIncCacheKey();

		executeWithWriteLock(new KeyedOperation<PolicyActionKey>(policyKey) {
			@Override
			public void run() {
				doRemove(policyKey);
			}
		});

		// removes policyAction accumulator from accumulator collection
		CollectionManager.inst().removeAccumulator(policyKey);

	}

	protected void doRemove(PolicyActionKey inKey) {

		String keyInCache = inKey.serializeAsString();
		// A missing entry is only logged as a warning, not thrown.
		boolean removed = getCache().remove(keyInCache);
		if (!removed)
			LOG_RES.logger().warn("0204.0005", new Object[] { inKey });
	}

	/**
	 * Returns the PolicyAction which is registered in the
	 * IntervalNotificationCache Using the specified PolicyActionKey
	 *
	 * @param inKey
	 *            key of the action.
	 * @return A PolicyAction, which might be null.
	 */

	@Override
	public PolicyAction getRegisteredAction(PolicyActionKey inKey) {
		PolicyAction existingAction = null;
		// A null key is logged and yields null.
		if (inKey == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "getRegisteredAction", "policyActionKey", inKey });

		} else {
			existingAction = retrieveAction(inKey);
		}

		return existingAction;
	}

	/**
	 * Removes all the PolicyActions for the supplied Service name from
	 * IntervalNotificationCache. Returns number of actions removed. Safe to
	 * pass a null Service name (will be ignored).
	 */
	@Override
	public int removePolicyActions(String serviceName) throws PgMenException {
		int actionCount = 0;

		// A null or empty name is logged and returns 0.
		if (StringUtils.isEmpty(serviceName)) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "removePolicyActions", "serviceName", serviceName });
		} else {
			PolicyActionKey incCacheKey = null;
			PolicyAction policyAction = null;
			Ehcache myCache = getCache();
			for (Iterator<String> it = myCache.getKeys().iterator(); it.hasNext();) {
				String key = it.next();
				incCacheKey = new PolicyActionKey(key);
				if (incCacheKey != null && serviceName.equals(incCacheKey.getServiceName())) {
					actionCount++;
					policyAction = retrieveAction(myCache, incCacheKey);
					// Each match goes through unregisterAction, which takes the write lock and
					// removes the accumulator one key at a time. The returned count is the number
					// of matching keys.
					this.unregisterAction(policyAction);
				}
			}
		}

		return actionCount;
	}

	/**
	 * Returns all Policy Actions registered in the IntervalNotificationCache
	 *
	 * @return policies Collection of PolicyActions
	 */
	@Override
	public Collection<PolicyAction> getPolicyActions() {
		Collection<PolicyAction> policies = new ArrayList<PolicyAction>();

		Ehcache myCache = getCache();
		PolicyActionKey policyKey = null;
		PolicyAction policyAction = null;
		// A key removed after getKeys() and before the get is skipped.
		for (Iterator<?> it = myCache.getKeys().iterator(); it.hasNext();) {

			String vs = (String) it.next();

			policyKey = new PolicyActionKey(vs);
			policyAction = retrieveAction(myCache, policyKey);
			if (policyAction != null)
				policies.add(policyAction);
		}

		return policies;
	}

	/**
	 * Returns all registered PolicyActionKey
	 *
	 * @return policyKeys Collection of PolicyActionKeys
	 */
	@Override
	public Collection<PolicyActionKey> getPolicyActionKeys() {
		// Rebuilds keys from their strings; no values are read.
		Collection<PolicyActionKey> policyKeys = new ArrayList<PolicyActionKey>();

		Iterator<String> it = getCache().getKeys().iterator();
		PolicyActionKey policyKey = null;

		while (it.hasNext()) {
			String key = it.next();
			policyKey = new PolicyActionKey(key);
			policyKeys.add(policyKey);
		}

		return policyKeys;
	}

	/**
	 * Replaces the cached action with a copy whose MAC hash key has been
	 * bumped.
	 *
	 */
	@Override
	public void bumpPolicyAction(PolicyAction policyAction) throws PgMenException {
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "bumpPolicyAction", "policyAction", policyAction });
			return;
		}

		final PolicyActionKey incCacheKey = policyAction.getIncCacheKey();

		executeWithWriteLock(new KeyedOperation<PolicyActionKey>(incCacheKey) {
			@Override
			public void run() {
				doBump(incCacheKey);
			}
		});

	}

	protected void doBump(PolicyActionKey inKey) {

		String keyInCache = inKey.serializeAsString();

		Ehcache myCache = getCache();
		PolicyAction policyAction = retrieveAction(myCache, inKey);

		// bumpAction works on a copy, so the cached original is never changed in place.
		PolicyAction tickledPolicyAction = bumpAction(policyAction);

		// The accumulator is set up for the copy before the copy becomes visible in the cache.
		CollectionManager.inst().initAccumulator(tickledPolicyAction);

		// Ehcache replace stores only when an entry already exists for the key.
		myCache.replace(new Element(keyInCache, tickledPolicyAction));
	}

	/**
	 * Returns null for a null action, otherwise a copy with a bumped MAC hash key.
	 */
	PolicyAction bumpAction(PolicyAction policyAction) {

		PolicyAction tickledPolicyAction = null;
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "bumpAction", "policyAction", policyAction });
		} else {
			// capture the original hashkey
			MacMapHashkey oldHashKey = policyAction.getMacHashKey();

			// create a new action with updated key
			tickledPolicyAction = new PolicyAction(policyAction);
			MacMapHashkey newHashKey = tickledPolicyAction.bumpMACHashkey();

			if (LOG_RES.logger().isDebugEnabled())
				LOG_RES.logger().debug("0206.0044", new Object[] { oldHashKey, newHashKey });
		}
		return tickledPolicyAction;
	}

	/**
	 * The finally clears eventCallback even if removal throws, so open() can register a listener
	 * again.
	 */
	@Override
	public void close() {

		if (eventCallback != null) {
			try {
				removeCacheListener(eventCallback);
			} finally {
				eventCallback = null;
			}
		}

	}

	@Override
	public void open() {

		if (eventCallback == null) {
			IntervalCacheListener listener = new IntervalCacheListener();
			LOG_RES.logger().debug("0203.0013", new Object[] { eventCallback, getCacheName() });
			eventCallback = addCacheListener(listener);
		}

	}
}

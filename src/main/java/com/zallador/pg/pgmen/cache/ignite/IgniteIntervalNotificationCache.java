/*
 * Keeps a registry of policy actions in a transactional Ignite cache named
 * IntervalNotificationCache, keyed by the string form of each action's PolicyActionKey. Register,
 * update, bump and unregister each make their cache change under a write lock keyed by that
 * string. Unregistering or bumping also touches the action's accumulator in CollectionManager.
 * Bulk reads scan every entry, and open and close attach and detach an IntervalCacheListener.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.IntervalCacheListener;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.KeyedOperation;
import com.zallador.pg.pgmen.collectors.CollectionManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.query.QueryCursor;

public class IgniteIntervalNotificationCache extends IgniteCacheImplementationBase<String, PolicyAction> implements
		IntervalNotificationCache {

	/**
	 * Holds the listener handle returned by addCacheListener; it is null while the cache is
	 * closed, which makes open register only once and lets close be called repeatedly.
	 */
	private GenericEntryListener eventCallback;

	public IgniteIntervalNotificationCache(Ignite igniteRuntime) {
		super("IntervalNotificationCache", igniteRuntime);
		createCache(false, CacheAtomicityMode.TRANSACTIONAL, 10000);
	}

	@Override
	public void registerAction(final PolicyAction policyAction, final Schedule runSchedule) {
		// Null arguments are logged at debug level and ignored rather than thrown.
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "registerAction", "policyAction", null });
			return;
		}
		if (runSchedule == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "registerAction", "runSchedule", null });
			return;
		}
		// use runSchedule to set the tick frequency to go into our cache.
		setTickIntervalFrequency(policyAction, runSchedule);
		final PolicyActionKey policyKey = policyAction.getIncCacheKey();
		final String keyAsString = policyKey.serializeAsString();

		executeWithWriteLock(new KeyedOperation<String>(keyAsString) {
			@Override
			public void run() {
				doAdd(keyAsString, policyAction);
			}
		});
	}

	private void doAdd(String inKey, PolicyAction inAction) {
		// A second registration under the same key replaces the first: the old entry is logged as
		// a warning, removed, and then overwritten by the new action.
		PolicyAction existingAction = cache.get(inKey);
		if (existingAction != null) {
			LOG_RES.logger().warn("0204.0004", new Object[] { inKey });
			cache.remove(inKey);
		}
		cache.put(inKey, inAction);
	}

	@Override
	public void unregisterAction(final PolicyAction policyAction) {
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "unregisterAction", "policyAction", null });
			return;
		}
		final PolicyActionKey policyKey = policyAction.getIncCacheKey();

		// Only the cache removal runs under the lock; the accumulator is removed afterwards
		// without it.
		executeWithWriteLock(new KeyedOperation<String>(policyKey.serializeAsString()) {
			@Override
			public void run() {
				doRemove(policyKey);
			}
		});

		// remove from collection manager
		CollectionManager.inst().removeAccumulator(policyKey);
	}

	private void doRemove(PolicyActionKey inKey) {
		String keyInCache = inKey.serializeAsString();
		cache.remove(keyInCache);
	}

	@Override
	public PolicyAction getRegisteredAction(PolicyActionKey policyActionKey) {
		if (policyActionKey == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "getRegisteredAction", "policyActionKey", null });
			return null;
		}

		return cache.get(policyActionKey.serializeAsString());
	}

	@Override
	public int removePolicyActions(String apiId) {
		// Returns 0 without scanning when the id is empty.
		if (StringUtils.isEmpty(apiId)) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "removePolicyActions", "apiId", apiId });
			return 0;
		}

		int actionCount = 0;
		QueryCursor<Cache.Entry<String, PolicyAction>> result = getAllCacheElements();
		for (Cache.Entry<String, PolicyAction> e : result) {
			// Each stored string key is parsed back into a PolicyActionKey, and an entry matches
			// when the id equals either its api id or its scope. For example, an action with api
			// id A and another scoped to A both match A, giving a count of 2.
			PolicyActionKey incCacheKey = new PolicyActionKey(e.getKey());
			if (apiId.equals(incCacheKey.getApiId()) || (apiId.equals(incCacheKey.getScope()))) {
				actionCount++;
				final PolicyAction policyAction = e.getValue();
				// Each match goes through unregisterAction, which takes its own lock and also
				// drops the action's accumulator.
				unregisterAction(policyAction);
			}
		}

		return actionCount;
	}

	@Override
	public Collection<PolicyAction> getPolicyActions() {
		Collection<PolicyAction> policies = new ArrayList<>();
		QueryCursor<Cache.Entry<String, PolicyAction>> result = getAllCacheElements();
		for (Cache.Entry<String, PolicyAction> e : result) {
			policies.add(e.getValue());
		}
		return policies;
	}

	@Override
	public Collection<PolicyActionKey> getPolicyActionKeys() {
		Collection<PolicyActionKey> policyKeys = new ArrayList<>();
		QueryCursor<Cache.Entry<String, PolicyAction>> result = getAllCacheElements();
		for (Cache.Entry<String, PolicyAction> e : result) {
			String key = e.getKey();
			// Keys are rebuilt from their stored strings, not read from the cached actions.
			final PolicyActionKey policyKey = new PolicyActionKey(key);
			policyKeys.add(policyKey);
		}
		return policyKeys;
	}

	@Override
	public void bumpPolicyAction(PolicyAction policyAction) {
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "bumpPolicyAction", "policyAction", null });
			return;
		}

		final PolicyActionKey incCacheKey = policyAction.getIncCacheKey();
		final String keyAsString = incCacheKey.serializeAsString();

		executeWithWriteLock(new KeyedOperation<String>(keyAsString) {
			@Override
			public void run() {
				doBump(keyAsString);
			}
		});
	}

	protected void doBump(String inKey) {
		PolicyAction policyAction = cache.get(inKey);
		// bumpAction derives the next state from the stored action, and its accumulator is
		// initialised before the new action is written back.
		final PolicyAction tickledPolicyAction = bumpAction(policyAction, LOG_RES);

		CollectionManager.inst().initAccumulator(tickledPolicyAction);
		// replace writes only while the key is still present, so an action unregistered in the
		// meantime is not added back.
		cache.replace(inKey, tickledPolicyAction);
	}

	/**
	 * Works like registerAction except that the tick frequency is not recomputed from a schedule,
	 * so the action is stored as given.
	 */
	public void updatePolicyAction(final PolicyAction policyAction) {
		if (policyAction == null) {
			LOG_RES.logger().debug("0204.0100", new Object[] { "registerAction", "policyAction", null });
			return;
		}
		final PolicyActionKey policyKey = policyAction.getIncCacheKey();
		final String keyAsString = policyKey.serializeAsString();

		executeWithWriteLock(new KeyedOperation<String>(keyAsString) {
			@Override
			public void run() {
				doAdd(keyAsString, policyAction);
			}
		});
	}

	@Override
	public void close() {
		if (eventCallback != null) {
			try {
				removeCacheListener(eventCallback);
			} finally {
				// Cleared in finally so that a failed removal still leaves the cache closed and a
				// later open can register a fresh listener.
				eventCallback = null;
			}
		}
	}

	@Override
	public final void open() {
		if (eventCallback == null) {
			IntervalCacheListener listener = new IntervalCacheListener();
			this.eventCallback = addCacheListener(listener);
			LOG_RES.logger().debug("0203.0013", new Object[] { eventCallback, getCacheName() });
		}
	}
}

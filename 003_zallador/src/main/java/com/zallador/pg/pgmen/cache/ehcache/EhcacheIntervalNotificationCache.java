/*
 * Keeps interval-scheduled PolicyActions in the Ehcache cache "IntervalNotificationCache", keyed
 * by the serialized string of each action's PolicyActionKey. Register, update, unregister and bump
 * each hand a KeyedOperation carrying the key to executeWithWriteLock, and the do* helpers inside
 * it do the cache work under a ContextClassLoaderSetter. Unregistering also drops the key's
 * accumulator in CollectionManager, and bumping re-initialises the accumulator from the bumped
 * action before storing it. The constructor calls open, which attaches one IntervalCacheListener,
 * and close detaches it; eventCallback being non-null marks the attached state.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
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
import java.util.Iterator;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class EhcacheIntervalNotificationCache extends EhcacheCacheImplementationBase implements IntervalNotificationCache {

    protected final static PGLoggingResources LOG_RES = new PGLoggingResources(EhcacheIntervalNotificationCache.class, ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

    /**
     * Handle returned by addCacheListener and later passed to removeCacheListener; it is non-null
     * only while a listener is attached.
     */
    protected GenericEntryListener eventCallback = null;

    public EhcacheIntervalNotificationCache(CacheManager cacheManager) {
        super("IntervalNotificationCache", cacheManager);
        // open is final, so this constructor call cannot dispatch to a subclass override running
        // before that subclass is initialised.
        open();
    }

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /**
    * Adds an interval based PolicyAction to the cache collection for future sheduler evaluation
    *
    * @param inAction the PolicyAction to register
    * @param inSchedule the schedule used to set the action's tick interval frequency
    */
    @Override
    public void registerAction(final PolicyAction inAction, final Schedule inSchedule) throws PgMenException {
        // A null action or schedule is logged at debug level and ignored; no exception reaches the
        // caller.
        if (inAction == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"registerAction", "policyAction", null});
            return;
        }

        if (inSchedule == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"registerAction", "runSchedule", null});
            return;
        }

        // Runs before the key is read and the action stored, so whatever it sets on the action is
        // already in the cached copy.
        setTickIntervalFrequency(inAction, inSchedule);

        final PolicyActionKey policyKey = inAction.getIncCacheKey();
        executeWithWriteLock(new KeyedOperation<PolicyActionKey>(policyKey){
            public void run() {
                doAdd(policyKey, inAction);
            }
        });
    }

    /**
     * Takes the same locked doAdd path as registerAction but without a schedule, so the action is
     * stored with whatever tick frequency it already carries.
     */
    public void updatePolicyAction(final PolicyAction inAction) throws PgMenException  {
        if (inAction == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"registerAction", "policyAction", null});
            return;
        }

        final PolicyActionKey policyKey = inAction.getIncCacheKey();
        executeWithWriteLock(new KeyedOperation<PolicyActionKey>(policyKey){
            public void run() {
                doAdd(policyKey, inAction);
            }
        });
    }

    /**
     * An existing entry under the same key is logged as a warning and removed before the put. To
     * the cache's listeners, a re-registration therefore appears as a removal followed by a put,
     * and the new action fully replaces the old one.
     */
    protected void doAdd(PolicyActionKey inKey, PolicyAction inAction) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            final Ehcache myCache = getCache();
            final String keyInCache = inKey.serializeAsString();
    
            PolicyAction existingAction = retrieveAction(myCache, inKey);
            if (existingAction != null) {
                LOG_RES.logger().warn("0204.0004", new Object[] {inKey});
                myCache.remove(keyInCache);
            }
    
            myCache.put(new Element(keyInCache, inAction));
        }
    }

    protected PolicyAction retrieveAction(final PolicyActionKey inKey) {
        return retrieveAction(getCache(), inKey);
    }

    /**
     * Returns null when nothing is stored under the serialized key. The stored value is cast to
     * PolicyAction, so every writer must store PolicyAction values.
     */
    protected PolicyAction retrieveAction(final Ehcache inCache, PolicyActionKey inKey) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            PolicyAction returnAction = null;
            final String keyInCache = inKey.serializeAsString();

            Element elem = inCache.get(keyInCache);
            if (elem != null)
                returnAction = (PolicyAction) elem.getValue();

            return returnAction;
        }
    }

    /**
    * Removes a PolicyAction from the cache collection and drops its accumulator
    *
    * @param policyAction the PolicyAction to be removed
    */
    @Override
    public void unregisterAction(final PolicyAction policyAction) throws PgMenException {
        // A null action is logged and ignored, so the accumulator removal below is skipped too.
        if (policyAction == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"unregisterAction", "policyAction", null});
            return;
        }

        final PolicyActionKey policyKey = policyAction.getIncCacheKey();
        executeWithWriteLock(new KeyedOperation<PolicyActionKey>(policyKey){
            public void run() {
                doRemove(policyKey);
            }
        });

        // The accumulator is dropped after the locked removal and outside the write lock.
        CollectionManager.inst().removeAccumulator(policyKey);
    }

    protected void doRemove(PolicyActionKey inKey) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            final String keyInCache = inKey.serializeAsString();
            Boolean.valueOf(getCache().remove(keyInCache));
        }
    }

    /**
    * Gets a registered PolicyAction from the cache collection.
    *
    * @param inKey the key of the PolicyAction to retrieve
    *
    * @return the registered PolicyAction, or null if none is found
    */
    @Override
    public PolicyAction getRegisteredAction(final PolicyActionKey inKey)
    {
        PolicyAction existingAction = null;

        // A null key is logged and answered with null, the same result as a key with no entry.
        if (inKey == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"getRegisteredAction", "policyActionKey", null});
            return existingAction;
        }

        existingAction = retrieveAction(inKey);

        return existingAction;
    }

    /**
    * Removes PolicyActions from the cache collection
    *
    * @param apiId - an apiId or apiScope to be removed
    *
    * @return int number of policy actions remove
    */
    @Override
    public int removePolicyActions(String apiId) throws PgMenException {
        int actionCount = 0;

        // An apiId that StringUtils.isEmpty rejects returns 0 without scanning the cache.
        if (StringUtils.isEmpty(apiId)) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"removePolicyActions", "apiId", apiId});
            return actionCount;
        }


        PolicyActionKey incCacheKey = null;
        PolicyAction policyAction = null;
        final Ehcache myCache = getCache();
        Iterator<String> it = myCache.getKeys().iterator();

        while (it.hasNext()) {
            String key = it.next();
            // Each stored key string is parsed back into a PolicyActionKey so its api id and scope
            // can be compared.
            incCacheKey = new PolicyActionKey(key);
        
            // A key matches on either field. For example, a key with api id "a1" and scope "s1" is
            // removed by both removePolicyActions("a1") and removePolicyActions("s1"). The count
            // covers every matching key, even one whose entry is gone when read, because
            // unregisterAction then only logs the null.
            if (apiId.equals(incCacheKey.getApiId()) || apiId.equals(incCacheKey.getScope())) {
                ++actionCount;
                policyAction = retrieveAction(myCache, incCacheKey);
                // Each match goes through unregisterAction, so it takes the write lock for its own
                // key and also loses its accumulator.
                unregisterAction(policyAction);
            }
        }

        return actionCount;
    }

    /**
    * Retrieves a copy of the list of policy actions for interval based collections
    *
    * @return Collection of policy actions
    */
    @Override
    public Collection<PolicyAction> getPolicyActions() {
        // Builds a fresh list on each call. Keys whose entry is missing between getKeys and get
        // are skipped by the null check below.
        Collection<PolicyAction> policies = new ArrayList<>();

        final Ehcache myCache = getCache();
        Iterator<String> it = myCache.getKeys().iterator();
        PolicyActionKey policyKey = null;
        PolicyAction policyAction = null;

        while (it.hasNext()) {
            String vs = it.next();
            policyKey = new PolicyActionKey(vs);
            policyAction = retrieveAction(myCache, policyKey);
            if (policyAction != null) {
                policies.add(policyAction);
            }
        }

        return policies;
    }

    /**
    * Retrieves a copy of the list of policy action keys for interval based collections
    *
    * @return Collection of policy action keys
    */
    @Override
    public Collection<PolicyActionKey> getPolicyActionKeys() {
        // Only the keys are returned; they are parsed from the cache's key strings without reading
        // any values.
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            Collection<PolicyActionKey> policyKeys = new ArrayList<>();

            Iterator<String> it = getCache().getKeys().iterator();
            PolicyActionKey policyKey = null;

            while (it.hasNext()) {
                String key = it.next();
                policyKey = new PolicyActionKey(key);
                policyKeys.add(policyKey);
            }
    
            return policyKeys;
        }
    }

    @Override
    public void bumpPolicyAction(final PolicyAction policyAction) throws PgMenException {
        // A null action is logged and ignored.
        if (policyAction == null) {
            LOG_RES.logger().debug("0204.0100", new Object[] {"bumpPolicyAction", "policyAction", null});
            return;
        }

        final PolicyActionKey incCacheKey = policyAction.getIncCacheKey();
        executeWithWriteLock(new KeyedOperation<PolicyActionKey>(incCacheKey){
            public void run() {
                doBump(incCacheKey);
            }
        });
    }

    /**
     * Reads the current action, passes it to bumpAction and initialises its accumulator from the
     * result. Ehcache's replace stores an element only when the key still has a mapping, so a bump
     * never re-creates an action that was unregistered in the meantime.
     */
    protected void doBump(PolicyActionKey inKey) {
        try (ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter()) {
            final String keyInCache = inKey.serializeAsString();

            final Ehcache myCache = getCache();
            PolicyAction policyAction = retrieveAction(myCache, inKey);
            PolicyAction tickledPolicyAction = bumpAction(policyAction, LOG_RES);
            CollectionManager.inst().initAccumulator(tickledPolicyAction);
            myCache.replace(new Element(keyInCache, tickledPolicyAction));
        }
    }

    /**
    * Removes the cache listener so that we no longer receive notifications.
    */
    @Override
    public void close() {
        // The finally block clears eventCallback even if removal throws, so a later open attaches
        // a fresh listener.
        if (eventCallback != null) {
            try {
                removeCacheListener(eventCallback);
            } finally {
                eventCallback = null;
            }
        }
    }

    /**
     * Registers a cache listener so that we now receive notifications.
     */
    @Override
    public final void open() {
        // Attaches a listener only when none is held, so repeated calls, including the one from
        // the constructor, never stack listeners.
        if (eventCallback == null) {
            IntervalCacheListener listener = new IntervalCacheListener();
            eventCallback = addCacheListener(listener);
            LOG_RES.logger().debug("0203.0013", new Object[] {eventCallback, getCacheName()});
        }
    }
}

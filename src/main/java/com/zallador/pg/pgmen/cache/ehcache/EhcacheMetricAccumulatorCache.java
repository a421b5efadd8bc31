package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.MacMap;
import com.zallador.pg.pgmen.collectors.Stat;
import com.zallador.pg.pgmen.collectors.StatPool;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.pgmen.policy.PgMenPolicyManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Implementation of {@link MetricAccumulatorCache} for Ehcache
 */
public class EhcacheMetricAccumulatorCache extends MetricAccumulatorCache {
    /** The cache's name. */
    public final static String CACHE_NAME = "MetricAccumulatorCache";
    
    private EhcacheCacheImplementationBase baseHelper = null;
    
    /** Constructs a new instance.
    @param inFacade The manager of the instance.
     */
    public EhcacheMetricAccumulatorCache(CacheManager inFacade) {
        baseHelper = new EhcacheCacheImplementationBase(inFacade,CACHE_NAME);
    }

    @Override
    public void close() {
        // Disposing the Ehcache ends its use; this instance does not reopen it.
        getCache().dispose();
    }
    
    @Override
    public void open() {
        super.open();
    }


    /**
     * get the MacMap from the cache that contains all of the matching
     * acccumulators for a given service consumer.  Note that we don't get 
     * the WRITE lock because this is an unprotected internal access.
     * @param inKey The cache entry's key.
     * @return the MacMap that contains the relevant accums.  May be null.
     */
    protected MacMap<MacMapHashkey, Accumulator> getAccumulatorMap(String inKey) {
        MacMap<MacMapHashkey, Accumulator> macMap = null;

        // A null or empty key is only logged, and the caller gets null as if no map existed.
        if (StringUtils.isEmpty(inKey)) {
            LOG_RES.logger().debug("0204.0102", new Object[]{"getAccumulatorMap", "cacheKey", inKey});
        }
        else {
            macMap = retrieveMacMap(inKey);
        }

        return macMap;
    }
    
    /**
     * Retrieve the MacMap based on the cache key.  This does not
     * get a lock.
     * @param inKey The cache entry's key.
     * @return the MacMap.  May be null.
     */
    protected MacMap<MacMapHashkey, Accumulator> retrieveMacMap(String inKey) {
        return retrieveMacMap(getCache(),inKey);
    }

    /**
     * Retrieve the MacMap based on the cache key.  This does not
     * get a lock.
     * @param inCache The cache in question.
     * @param inKey The cache entry's key.
     * @return the MacMap.  May be null.
     */
    protected MacMap<MacMapHashkey, Accumulator> retrieveMacMap(Ehcache inCache, String  inKey) {
        MacMap<MacMapHashkey, Accumulator> returnMap = null;
        Element elem = inCache.get(inKey);
        if (elem != null) {
            // Every value in this cache is assumed to be a MacMap; any other value fails here with
            // ClassCastException.
            returnMap = (MacMap<MacMapHashkey, Accumulator>) elem.getValue();
        }
        return returnMap;
    }
    
    /**
     * Using a single element in the series, note that another has breached the limit.  
     *
     * @param inSvcName                 The name of the service that is accumulating
     * @param inHashkey                 The key of the accumulator bumping a breach
     *
     * @return     the accumulator that has been updated   
     * 
     * @throws      PgMenException
     */
    @Override
    public Accumulator incrementBreachCount(final String inSvcName,final MacMapHashkey inHashkey) 
        throws PgMenException { 
        // A one-element array lets the anonymous operation hand its result back, because locals it
        // captures must stay final.
        final Accumulator[] returnAccums = new Accumulator[1];
        
        baseHelper.executeWithTimedWriteLock(
            new KeyedOperation<String>(inSvcName) {
            @Override
            public void run() {
                // The lock key and the cache key are both inSvcName here, so the MacMap being
                // bumped is the one stored under the service name.
                returnAccums[0] = incrementBreachNoLock(inSvcName,inHashkey);
            }
        },"incrementBreachCount");
        
        return returnAccums[0];
    }
    
    /**
    * Increments the breachCount unprotected (no lock): the caller is responsible for it.
    * Used to increment the breach count for the specified collection.
    * @param inCacheKey                The cache key of the MacMap that is accumulating
    * @param inHashkey                 The key of the accumulator bumping a breach
    *
    * @return     the accumulator that has been updated   
    *
    * @throws      PgMenException
    */
    @Override
    protected Accumulator incrementBreachNoLock(final String inCacheKey,final MacMapHashkey inHashkey) {
        Accumulator returnAccum = null;
        Ehcache myCache = getCache();        
        MacMap<MacMapHashkey, Accumulator>  macMap =
                 retrieveMacMap(myCache, inCacheKey);
                 
        // The MacMap must already exist for this key: a missing map is logged and raised as
        // PgMenException, while a missing accumulator inside it just returns null.
        if (macMap == null) {
                  LOG_RES.logger().error("0206.0006", new Object[]{inCacheKey});
                            throw new PgMenException(BUNDLE_NAME, "0206.0006",
                                    new Object[]{inCacheKey}, CLASS_LOADER);
        }         

        // else, keep going
        returnAccum = macMap.get(inHashkey);
        if  (returnAccum != null) {
            returnAccum.bumpBreachCount();
        }         

        // put now because some impls will require an explicit put
        putAccumulatorMap(inCacheKey, macMap);

        return returnAccum;
    }
   
    /**
     * Put the MacMap into the cache. This does not get a lock; the caller
     * should get it.
     * @param inCacheKey The cache entry's key.
     * @param inMap The MacMap
     */
    private void putAccumulatorMap(String inCacheKey,
            MacMap<MacMapHashkey, Accumulator> inMap) {
        getCache().put(new Element(inCacheKey,inMap));
    }
    
    
    /**
     * Find the active accumulator for the given action.
     *
     *
     * @param   inServiceName          The name of the service the accumulator represent.
     * @param           inAction                            The executable action we're looking-up an alert accumulator for.
     * @param   inTargetInterval     the interval we're looking for (0-longest)
     *
     * @return a copy of the active accumulator, or null if there is none
     */
    @Override
    public Accumulator getActiveAccumulator(String inServiceName, PolicyAction inAction, int inTargetInterval) 
        throws PgMenException 
    {
        
        Accumulator returnAccum = null;

        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
            
        if (macMap != null) {
            // Only the first active key for this policy and collection key is taken, in the map's
            // key-set iteration order.
            for (MacMapHashkey hashKey : macMap.keySet()) {
                if (isActiveKeyFor(inAction, hashKey)) {
                    returnAccum = macMap.get(hashKey);
                    // bug check
                    int interval = hashKey.getCounter();
                    if (interval != inTargetInterval) {
                    }
                    break;
                }
            }
        }
        // The caller gets a copy, so changing it does not change the cached accumulator.
        return (returnAccum == null) ? null : new Accumulator(returnAccum);
    }


    private boolean isActiveKeyFor(PolicyAction inAction, MacMapHashkey inHashKey) throws PgMenException {
        return ((inAction.getName().equals(inHashKey.getPolicyName())
                && inAction.getCollectionKey().equals(inHashKey.getCollectionKey()) && inHashKey.isActiveKey()));
    }


    /**
     * Look up an accumulator of a service.
     *
     *
     * @param inServiceName   The name of the service we're tracking
     * @param inKey           The InMemory incoming data object we need an accumulator for.
     *
     * @return the matching Accumulator, or null
     *
     * @throws PgMenException 
     */
    @Override
    public Accumulator getAccumulator(String inServiceName, MacMapHashkey inKey) throws PgMenException {
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        return (macMap == null) ? null : macMap.get(inKey);
    }


    /**
     * Is there anything left in the cache?.
     * @param inServiceName The service name
     * 
     * @return true if the service has at least one accumulator
     * 
     * @throws PgMenException 
     */
    @Override
    public boolean serviceHasAccumulators(String inServiceName) throws PgMenException {
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        // Inactive accumulators count too, as long as their keys are still in the map.
        return (macMap != null) && (macMap.size() > 0);
    }

    /**
     * Add a new, empty accumulator to the cache.
     *
     *
     * @param inAction              the action whose accumulator we're going to add
     * @param inNames               the names of the interested parties
     *
     * @throws PgMenException       if there's a problem
     */
    @Override
    public void addAccumulator(final PolicyAction inAction, 
        List<String> inNames)        throws PgMenException {
        final MacMapHashkey hashKey = inAction.getMacHashKey();
        final String macCacheKey = inAction.getMacCacheKey();
        final String serviceName = inAction.getServiceName();
        final String collectionKey = inAction.getCollectionKey();
        final String serviceDisplayName = inAction.getServiceDisplayName();
        final String serviceVersion = inAction.getServiceVersion();
        
        // The write lock is keyed by the service name, while doAdd reads and writes the MacMap
        // under the action's MacMap cache key.
        baseHelper.executeWithTimedWriteLock(
                new KeyedOperation<String>(serviceName) {
            @Override
            public void run() {
                doAdd(hashKey,
                        macCacheKey,inNames,serviceName,collectionKey,serviceDisplayName,serviceVersion);
            }
        },"addAccumulator");
    }
    /**
     * do the add
     * @param inHashKey The hash key to put in the MacMap
     * @param inCacheKey the key to lookup the MacMap
     * @throws PgMenException
     */
    protected void doAdd(MacMapHashkey inHashKey,
        String inCacheKey,
        List<String> inNames,String inServiceName,
        String inCollectionKey,
        String serviceDisplayName,String serviceVersion)
        throws PgMenException {
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inCacheKey);
        // The first add for a cache key creates the MacMap. Nothing is stored in the cache until
        // the put at the end of this method.
        if (macMap == null) {
            macMap = new MacMap<MacMapHashkey, Accumulator>();
            macMap.setLockKey(inCacheKey);
            LOG_RES.logger().debug("0200.0014", inCacheKey);
        }

        Accumulator prevAcc = null;
        Accumulator newAcc = macMap.get(inHashKey);
        // When the action rolls over to a new interval, its hash key points back to the key of the
        // interval being replaced.
        MacMapHashkey prevMacHashkey = inHashKey.getPreviousKey();

        if (prevMacHashkey != null) {
            // The previous key is taken out of the map before its active flag is changed, so the
            // removal looks it up as it was stored.
            prevAcc = macMap.remove(prevMacHashkey);  // returns null if nothing in the map
            prevMacHashkey.setActiveKey(false);
        }

        // An accumulator already present under inHashKey is kept unchanged and only logged as a
        // warning, so a repeated add never resets its counters.
        if (newAcc == null) {
            // The new accumulator carries over the previous one's service up/down state; with no
            // previous accumulator the service is assumed up.
            boolean priorServiceState 
                = (prevAcc == null) ? true : prevAcc.isServiceUpNow();
            newAcc = new Accumulator(priorServiceState);
            newAcc.setConsumerNames(inNames);
            newAcc.setServiceName(inServiceName);
            newAcc.setServiceDisplayName(serviceDisplayName);
            newAcc.setServiceVersion(serviceVersion);
            if (CollectionUtils.neitherNullNorEmpty(inCollectionKey)) {
                newAcc.setCollectionKey(inCollectionKey);                
            }
            newAcc.getTimeInterval().start();
            LOG_RES.logger().debug("0200.0015", new Object[]{inCacheKey, inHashKey});
        } else {
            LOG_RES.logger().warn("0200.0011", new Object[]{inCacheKey, inHashKey});
        }

        // The previous accumulator is put back under its key, now inactive and with its interval
        // stopped. It stays countable by serviceHasAccumulators but no longer receives events or
        // shows up as the active accumulator.
        if (prevAcc != null) {
            prevAcc.getTimeInterval().stop();
            LOG_RES.logger().debug("0200.0016", prevMacHashkey);
            macMap.put(prevMacHashkey, prevAcc);
        }

        macMap.put(inHashKey, newAcc);

        // put now because some memcached impls will require that
        putAccumulatorMap(inCacheKey, macMap);
    }
    

    /**
     * Remove the access accumulator collection from the cache.
     *
     * @param   inServiceName                       the name of the service we're tracking
     * @param   inKeys                              the lookup keys of the accums we're going to remove
     * @param   inRemoveAll                         true to remove them all
     *
     * @return   the removed accumulators
     * 
     * @throws PgMenException           if there's a problem
     */
    @Override
    public List<Accumulator> removeAccumulators(
            final String inServiceName,final List<MacMapHashkey> inKeys, final boolean inRemoveAll)
        throws PgMenException {
        final List<Accumulator>[] accsListArray = new List[1];
        baseHelper.executeWithTimedWriteLock(
            new KeyedOperation<String>(inServiceName) {
            @Override
            public void run() {
                accsListArray[0] = doRemoveAccumulators(inServiceName,inKeys,inRemoveAll);
            }
        },"removeAccumulators");
        return accsListArray[0];
    }

    /**
     * do the remove
     * @param inKeys    The hash keys to remove
     * @param inRemoveAll  True to remove all known
     * @param inServiceName The key for the MacMap
     * @throws PgMenException 
     */
    protected List<Accumulator> doRemoveAccumulators(String inServiceName,
        List<MacMapHashkey> inKeys, boolean inRemoveAll)
        throws PgMenException {

        final List<Accumulator> returnAccs = new ArrayList<Accumulator>();

        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        if (macMap == null) {
            LOG_RES.logger().error("0206.0006", new Object[]{inServiceName});
            throw new PgMenException(BUNDLE_NAME, "0206.0006",
                    new Object[]{inServiceName}, CLASS_LOADER);
            
        }

        final int tallySz  = (inKeys == null) ? 0 : inKeys.size();
        Object o;

        // With inRemoveAll the map is cleared and the returned list holds every accumulator
        // that was dropped.
        if (inRemoveAll) {
            returnAccs.addAll(macMap.values());
            macMap.clear();
        } else if (tallySz > 0) {
            for (MacMapHashkey hashKey : inKeys) {
                Accumulator acc = macMap.get(hashKey);
                // Keys that are not in the map are logged and skipped, so the returned list holds
                // only accumulators actually removed and may be shorter than inKeys.
                if (acc == null) {
                    LOG_RES.logger().debug("0206.0028", new Object[]{hashKey});
                } else {
                    returnAccs.add(acc);
                    o = macMap.remove(hashKey);
                    LOG_RES.logger().debug("0200.0019", new Object[]{o, hashKey});
                }
            }
            
            if (macMap.size() == 0) {
                LOG_RES.logger().warn("0206.0021", new Object[] { inServiceName });
            }
        }

        // put now because some impls will require an explicit put
        putAccumulatorMap(inServiceName, macMap);
        
        return returnAccs;
    }
    
    /**
     * Removes the accumulators of an action from the cache
     *
     * @param   inActionKey        the  accumulator we will be removing.

     * @return  List of removed accumulators
     * 
     * @throws PgMenException 
     */
    @Override
    public List<Accumulator> removeAccumulators(PolicyActionKey inActionKey) 
    throws PgMenException {
        final List<Accumulator>[] accsListArray = new List[1];
        final String svcName = inActionKey.getServiceName();
        
        baseHelper.executeWithTimedWriteLock(
            new KeyedOperation<String>(svcName) {
            @Override
            public void run() {
                accsListArray[0] = doRemoveAccumulators(svcName,inActionKey);
            }
        },"removeAccumulators");
        return accsListArray[0];
    }
    /**
     * do the remove
     * @param inServiceName The key for the MacMap
     * @param inActionKey The action to remove
     * 
     * @throws PgMenException 
     */
    protected List<Accumulator> doRemoveAccumulators(
            String inServiceName, PolicyActionKey inActionKey)
            throws PgMenException {
        List<Accumulator> returnAccs = null;
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        
        if (macMap == null) {
            LOG_RES.logger().error("0206.0006", new Object[]{inServiceName});
            throw new PgMenException(BUNDLE_NAME, "0206.0006",
                    new Object[] { inServiceName }, CLASS_LOADER);
        }

        // The matching keys are collected first and removed afterwards, so the map is never
        // changed while its key set is being iterated.
        List<MacMapHashkey> keysToRemove = getKeysToRemove(macMap, inActionKey);
        
        // No matching key is not an error: an empty list is returned and the map is still written
        // back.
        if (keysToRemove.size() == 0) {
            LOG_RES.logger().warn("0206.0021", new Object[] { inServiceName });
            returnAccs = new ArrayList<Accumulator>();
        } else {
            returnAccs = removeKeys(macMap, keysToRemove);
        }
        putAccumulatorMap(inServiceName, macMap);
        
        return returnAccs;
    }


    private List<MacMapHashkey> getKeysToRemove(MacMap<MacMapHashkey, Accumulator> inMap, 
            PolicyActionKey inActionKey) {
        List<MacMapHashkey> returnList = new ArrayList<MacMapHashkey>();

        for (Iterator<MacMapHashkey> it = inMap.keySet().iterator(); it.hasNext();) {
            MacMapHashkey nextKey = it.next();

            if (keyIsForAction(nextKey, inActionKey)) {
                returnList.add(nextKey);
            }                        
        }
        return returnList;
    }

    /**
     * A key matches when its policy name, type and collection key all equal the action key's; the
     * active flag is ignored, so every interval of the action is removed.
     */
    private boolean keyIsForAction(MacMapHashkey inHashkey, PolicyActionKey inActionKey) {
        return ((inActionKey.getName().equals(inHashkey.getPolicyName()))
                && ((inActionKey.getType() == inHashkey.getType()))
                && (inActionKey.getCollectionKey().equals(inHashkey.getCollectionKey())));
    }

    private List<Accumulator> removeKeys(MacMap<MacMapHashkey, Accumulator> inMap, List<MacMapHashkey> inKeys) {
        List<Accumulator> returnAccs = new ArrayList<Accumulator>();

        for (Iterator<MacMapHashkey> it = inKeys.iterator(); it.hasNext();) {
            MacMapHashkey nextKey = it.next();
            Accumulator acc = inMap.remove(nextKey);
            returnAccs.add(acc);
            LOG_RES.logger().debug("0200.0019", new Object[] { acc, nextKey });
        }        
        return returnAccs;
    }
    
    /**
     * For an incoming service invoke event, increment the stats in (possibly) multiple accumulators.
     * Remember that we're handling all maps, for each consumer interested in this service,
     * each with at least one accumulator
     *      
     * @param   inServiceName The service the incoming event is about
     * @param   inEventList    The event that must be added to all the accumulators.
     * 
     * @throws PgMenException 
     */
    @Override
    public void addEventsToAccumulators(final String inServiceName, final List<ServiceInvokeEvent> inEventList)
        throws PgMenException {
        
        baseHelper.executeWithTimedWriteLock(
            new KeyedOperation<String>(inServiceName) {
            @Override
            public void run() {
                doAddEvents(inServiceName,inEventList);
            }
        },"addEventsToAccumulators");
    }
    /**
     * do the work
     * @param inServiceName The service the incoming event is about
     * @param inEventList The events that must be added to all the accumulators.
     * @throws PgMenException 
     */
    protected void doAddEvents(String inServiceName, List<ServiceInvokeEvent> inEventList) throws PgMenException {
        // fetch the policies and their registered actions
        List<IPolicyInfo> svcPolicies = PgMenPolicyManager.inst().getPolicies(inServiceName);
        // Each policy's registered action is resolved once per call, not once per event.
        Map<IPolicyInfo, PolicyAction> policyActions = new HashMap<IPolicyInfo, PolicyAction>();

        for (IPolicyInfo policyInfo : svcPolicies) {
          PolicyAction policyAction =  IntervalManager.inst().getRegisteredAction(new PolicyActionKey(policyInfo));
          policyActions.put(policyInfo,policyAction);
        }
        
        // get the MacMap for this service, each with 0-to-many accumulators for
        // each consumer interested.  Note if none, it's OK.
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        
        // With no MacMap for the service, the events are dropped and nothing is written back.
        if (macMap != null) {
            if (macMap.size() == 0) {
                LOG_RES.logger().warn("0206.0021", new Object[] { inServiceName });
            }
            
            // for each event in this set...
            for (ServiceInvokeEvent nextEvent : inEventList) {
                Stat sieStat = null;
                try {
                    sieStat = initStatFrom(nextEvent);
    
                    // for each group of accumulators (remember there will be 0-to-n
                    // in each group, one/cons/qos).  Note that they may not be all
                    // the active ones.
                    Iterator<MacMapHashkey> itKeys = macMap.keySet().iterator();
    
                    // A null key aborts the whole batch with PgMenException. Events already
                    // applied are not written back, because the put below is never reached.
                    while (itKeys.hasNext()) {
                        MacMapHashkey macHashkey = itKeys.next();
    
                        if (macHashkey == null) {
                            LOG_RES.logger().error("0206.0008", new Object[] { inServiceName });
                            throw new PgMenException(BUNDLE_NAME,
                                                     "0206.0008",
                                                     new Object[] { inServiceName },
                                                     CLASS_LOADER);
                        }                    
    
                        // Inactive keys left from earlier intervals stay in the map but receive no
                        // events.
                        if (macHashkey.isActiveKey()) {
                            Accumulator acc = macMap.get(macHashkey);
    
                            applyEventToPolicyAccum(nextEvent, sieStat, macHashkey, acc,svcPolicies, policyActions);
                        }
                    }
                } finally {
                    // The pooled Stat goes back to the pool even when applying the event throws.
                    if (sieStat != null) {
                        StatPool.getRegisteredPool().returnToPool(sieStat);
                    }
                }
            }
            
            // put now because some impls will require an explicit put
            putAccumulatorMap(inServiceName, macMap);
    
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0206.0038", new Object[] { inEventList.size(), macMap.size(), macMap.keySet(),
                                                            macMap.values() });
            }        
        }
    }    
    
    /**
     * Find the alerted accumulators for a policy, under the write lock.
     *
     *
     * @param inHashKey               The hash key for the accumulator we're looking for if any.
     * @param inInfo                  The information about this policy.
     * @param inAction                The executable action we're looking-up an alert accumulator for.
     * @param inPolicyKey             The key for the policy about to be breached.
     * 
     * @return   a list of all matching alert accumulators that are newly expired.  Either the list is empty,
     *           or there are some.
     * 
     * @throws PgMenException 
     */
    @Override
    public List<Accumulator> findAlertedAccumulators(final MacMapHashkey inHashKey,
        final IPolicyInfo inInfo, final PolicyAction inAction, 
        final PolicyActionKey inPolicyKey) 
        throws PgMenException {
        
        final List<Accumulator>[] accsListArray = new List[1];
        String serviceName = inInfo.getServiceName();
        
        baseHelper.executeWithTimedWriteLock(
            new KeyedOperation<String>(serviceName) {
            @Override
            public void run() {
                accsListArray[0] = doFindAccumulators(inHashKey,inInfo,inAction,inPolicyKey);
            }
        },"findAlertedAccumulators");
        return accsListArray[0];
    }
    
    /**
     * Look for all matching alert accums.  If there are some, return the
     * ones with a policy that's been breached.  Otherwise, return an empty
     * list.
     *
     * @param   inHashKey The hash key for the accumulator we're looking for if any.
     * @param   inInfo    The information about this policy.
     * @param   inAction  The executable action we're looking-up an alert accumulator for.
     * @param           inPolicyKey                    The key for the policy about to be breached.
     *
     * @return   a list of all matching alert accumulators that are newly expired.  Either the list is empty,
     *           or there are some.
     * 
     * @throws PgMenException 
     */
    protected List<Accumulator> doFindAccumulators(final MacMapHashkey inHashKey,
        IPolicyInfo inInfo,PolicyAction inAction, PolicyActionKey inPolicyKey) 
        throws PgMenException {
        
        // The accumulator is read under the service name, but removal goes through the action's
        // MacMap cache key. Each removal call throws PgMenException if no MacMap is stored under
        // that key.
        Accumulator acc = null;
        List<MacMapHashkey> macsToSend = new ArrayList<MacMapHashkey>();
        List<MacMapHashkey> macsToSkip = new ArrayList<MacMapHashkey>();
        String serviceName = inInfo.getServiceName();
        MacMapHashkey macHashkey = inHashKey;

        // verify that the MacHashkey is all right
        if (verifyHashkey(macHashkey, inInfo, inPolicyKey)) {
            // When the hash key fails verification, acc stays null and isPolicyBreached decides
            // with no accumulator.
            acc = getAccumulator(serviceName, macHashkey);
        }
           
        final Accumulator[] updatedAcc = new Accumulator[1];
        boolean includeMe = isPolicyBreached(inInfo, acc,macHashkey,updatedAcc);

        if (includeMe) {
            macsToSend.add(macHashkey);
        } else {
            macsToSkip.add(macHashkey);
            LOG_RES.logger().trace("0206.0031", new Object[] { macHashkey });
        }


        // Only accumulators whose policy is breached are returned. The skipped key is removed as
        // well, so after this call the key is gone from the map either way.
        List<Accumulator> returnAccs = doRemoveAccumulators(inAction.getMacCacheKey(), macsToSend, false);

        // the skipped accumulators are removed as well
        doRemoveAccumulators(inAction.getMacCacheKey(), macsToSkip, false);

        return returnAccs;
    }

    private Ehcache getCache() {
        return baseHelper.getCache();
    }
}

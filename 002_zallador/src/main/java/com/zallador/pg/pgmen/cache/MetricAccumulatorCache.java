package com.zallador.pg.pgmen.cache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IDowntimeException;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.exceptions.IRejectedRequestException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.AlertedPolicyInfo;
import com.zallador.pg.pgmen.ConditionalPolicyInfo;
import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PolicyScope;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.ScopedEventPolicyInfo;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.collectors.BaseCollectionManager;
import com.zallador.pg.pgmen.collectors.MacEntry;
import com.zallador.pg.pgmen.collectors.MacMap;
import com.zallador.pg.pgmen.collectors.Stat;
import com.zallador.pg.pgmen.collectors.StatPool;
import com.zallador.pg.pgmen.config.BaseConfigManager;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;
import com.zallador.pg.pgmen.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.AlertConfig;
import com.zallador.pg.pgmen.policy.config.AlertFrequencyType;
import com.zallador.pg.pgmen.processors.DCProcessor;
import com.zallador.pg.pgmen.processors.ImmediateMonitorProcessor;
import com.zallador.pg.pgmen.processors.PolicyRuleContext;
import com.zallador.pg.pgmen.processors.PolicyRuleExecutor;
import com.zallador.pg.pgmen.readers.DCWorkQueue;
import com.zallador.pg.pgmen.util.MacMapHashkey;
import com.zallador.pg.pgmen.util.PolicyActionKey;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class for the in-memory cache of metric accumulators, keyed by cache key
 * and policy hash-key.
 */
public abstract class MetricAccumulatorCache implements CacheOperations
{
    protected static final ILoggingResources LOG_RES = 
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(MetricAccumulatorCache.class, ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);
    protected final String BUNDLE_NAME = MetricAccumulatorCache.LOG_RES.bundleName(); 
    protected final ClassLoader CLASS_LOADER = MetricAccumulatorCache.LOG_RES.loader(); 

    
    public MetricAccumulatorCache()
    {
    }
    
    @Override
	public void open()
	{
        // Register the pool, sized by the work queue capacity.
        DCWorkQueue<DCProcessor> workQueue = BaseCollectionManager.inst().getWorkQueue();
		// The pool is registered here with a capacity taken from the work queue; initStatFrom
		// draws from it.
		StatPool.registerPool(new StatPool(workQueue.getQueueCapacity(), 500));

   }
    
    ////////////////////////////////
    //
    // Public methods
    //
    ////////////////////////////////
    
    public abstract Accumulator incrementBreachCount(String inCacheKey, MacMapHashkey inHashkey);
    
    public abstract void updateAccumulator(String inCacheKey, MacMapHashkey inHashkey, Accumulator inAccumulator); 
    // Accept a new policy
    public abstract void addAccumulator(PolicyAction inAction, List<String> inAppNames);
    
    /**
     * Remove a MacMapHashkey and associated Accumulator from map using supplied 
     * parameters. Returned list may be used for logging as appropriate.
     * 
     * @param inServiceName
     * @param inKeys
     * @param inRemoveAll
     * @return
     */
    public abstract List<Accumulator> removeAccumulators(String inServiceName, List<MacMapHashkey> inKeys, boolean inRemoveAll);


    /**
     * Remove all of the accumulators stored for the policy identified by the supplied action key. 
     * @param inActionKey The name and type of the policy we wish to remove.
     * @return the list of accumulators we removed.
     */
    public abstract List<Accumulator> removeAccumulators(PolicyActionKey inActionKey);
    
    public abstract void addEventsToAccumulators(String inServiceName, List<ServiceInvokeEvent> inEventList);

    public abstract List<Accumulator> findAlertedAccumulators(MacMapHashkey inHashKey, IPolicyInfo inInfo, PolicyAction inAction,
            PolicyActionKey inPolicyKey);

    /////////////////////////////
    //
    // Protected methods
    //
    /////////////////////////////

    protected abstract Object getCache();
    
    protected abstract MacMap<MacMapHashkey, Accumulator> retrieveMacMap(String inCacheKey);
    protected abstract void putAccumulatorMap(String inCacheKey, MacMap<MacMapHashkey, Accumulator> inMacMap);
    
    

    /**
     * Apply the event to the accumulator for the supplied policy hash-key
     * 
     * @param inEvent
     * @param inStat 
     *            event data converted into a simplified format with only the data needed by the sub-classes of Accumulator
     *            for adding.  
     * @param inMacHashkey
     * @param inAccum
     * @param inPolicies
     * @param inActions 
     */
    protected void applyEventToPolicyAccum(ServiceInvokeEvent inEvent, Stat inStat, MacMapHashkey inMacHashkey, 
    	    Accumulator inAccum, List<IPolicyInfo> inPolicies, Map<IPolicyInfo, PolicyAction> inActions) 
    {
    	if(inAccum == null)
    	{
    	    String collectionKey = inMacHashkey.getCollectionKey();

    		LOG_RES.logger().error("0206.0007", new Object[] { collectionKey });
    		throw IExceptionProvider.inst().getException(null, BUNDLE_NAME, "0206.0007", new Object[] { collectionKey }, CLASS_LOADER);
    	}

       // The policy is found by the hash-key's policy name and type. If none matches,
       // policyApplies logs a warning and returns false, and the event is not added.
       IPolicyInfo policyInfo = findPolicyInfo(inPolicies, inMacHashkey);
		if (policyApplies(policyInfo, inMacHashkey, inEvent)) 
		{
			inAccum.add(inEvent, inStat);
			if(needToEvaluate(policyInfo, inAccum, inEvent))
			{
			    IPolicyInfo policyInfoToeval = policyInfo;
	               // The scoped wrapper is unwrapped only to test for an alerted policy. The task
	               // and the action lookup still take the original policyInfo, because inActions
	               // is keyed by the objects in inPolicies.
	               if(policyInfo instanceof ScopedEventPolicyInfo)
	               {
	                   policyInfoToeval = ((ScopedEventPolicyInfo)policyInfo).getWrappedPolicyInfo();
	               }
	               if(policyInfoToeval instanceof AlertedPolicyInfo)
	               {
    			    AlertedPolicyInfo alertPolicyInfo = (AlertedPolicyInfo)policyInfoToeval;
        			// The asynchronous task works on a copy, so later events added to the cached
        			// accumulator do not change what the task evaluates.
        			Accumulator accCopy = new Accumulator(inAccum); 
                    PolicyAction policyAction = inActions.get(policyInfo);
        			// process the immediate action asynchronously on a copy of the accumulator
        			ImmediateMonitorProcessor monProcTask = new ImmediateMonitorProcessor(policyInfo, policyAction, inMacHashkey, accCopy, inEvent);
        			// The trace check guards building the parameters, even though the message
        			// itself is logged at debug.
        			if(LOG_RES.logger().isTraceEnabled())
        			{
        			    Object[] params = new Object[]{alertPolicyInfo.getName(), accCopy, inEvent.getSessionId()}; 
        			    LOG_RES.logger().debug("0206.0037", params);
        			}
        			IEventPublisher.inst().publishAsync(monProcTask);
	               }
			}
			inAccum.getApiUptime();
		}
    }

    /**
     * Does policy apply to the supplied event?
     *
     * @param inInfo the policy to be checked
     * @param inMacHashkey the hash-key of the accumulator to be updated by the event
     * @param inEvent the event to be checked.  
     * 
     * @return
     */
    private static boolean policyApplies(IPolicyInfo inInfo,
    		                             MacMapHashkey inMacHashkey,
    		                             ServiceInvokeEvent inEvent)
    {
		// Order matters. A scoped policy compares the event's scope with the key. A null policy
		// never applies. Service and Subscription_Quota scopes apply to every event of the
		// service. All other scopes need matching collection keys.
		boolean rc = false;

		IPolicyInfo info = inInfo; 
		if(info instanceof ScopedEventPolicyInfo)
		{
		    // check the scope for each event against the policy 
		    rc = BaseConfigManager.checkScopesAreEqual(inMacHashkey, inEvent.getScope());
		}
		else if(info == null)
		{
		    LOG_RES.logger().warn("0206.0005", new Object[]{inMacHashkey.toString()});
		}
		else if(info.getScope() == PolicyScope.Service || info.getScope() == PolicyScope.Subscription_Quota)
		{
			rc = true;
		}
		else
		{
			rc = eventMatchesKey(inEvent, inMacHashkey);
		}

		return rc;
	}
    
    /* Check to see if event matches the policy */
    private static boolean eventMatchesKey(ServiceInvokeEvent inEvent, MacMapHashkey inMacHashkey)
    {
		boolean rc = false;

		String keyCollKey = inMacHashkey.getCollectionKey(); 
		String eventCollKey = extractCollectionKey(inEvent);
		rc = keyCollKey.equals(eventCollKey);
		
		return rc;
	}
    
    private static String extractCollectionKey(ServiceInvokeEvent inEvent)
    {
        // An event without a collection key (null or empty) is matched by its API id instead.
        String returnKey = inEvent.getCollectionKey();
        if(CollectionUtils.eitherNullOrEmpty(returnKey))
        {
            returnKey = inEvent.getApiId();
        }
        
        return returnKey;
    }

    /**
     * Initialize a stat object from the supplied event, taken from the registered stat pool.
     * @param inEvent
     * @return
     */
    protected Stat initStatFrom(ServiceInvokeEvent inEvent)
    {
        Stat returnStat = null;
        
        // The pool registered in open() must exist before this is called; the caller returns the
        // Stat to the pool.
        StatPool statPool = (StatPool)StatPool.getRegisteredPool();
        returnStat = statPool.getFromPool();
        
        returnStat.setServiceUp(eventServiceIsUp(inEvent));
        returnStat.setTimestamp(inEvent.getResponseOutMillis());
        
        return returnStat;
    }
    
	protected boolean eventServiceIsUp(ServiceInvokeEvent inEvent)
	{
		// Only an IDowntimeException fault marks the service down; any other fault, or none,
		// counts as up.
		return !(inEvent.getFaultReason() instanceof IDowntimeException);
	}

    protected static IPolicyInfo findPolicyInfo(List<IPolicyInfo> policies, MacMapHashkey inMacHashkey)
    {
        IPolicyInfo returnInfo = null;
        
        String keysPolicyName = inMacHashkey.getPolicyName(); 
        PolicyType keysPolicyType = inMacHashkey.getType();
        
        if(policies != null)
        {
            // The first matching policy wins; a null list or no match gives null.
            for(IPolicyInfo p : policies)
            {
                if(policyMatch(p, keysPolicyName, keysPolicyType))
                {
                    returnInfo = p;
                    break;
                }
            }
        }
        
        return returnInfo;
    }
    
    /**
     * Check policy type and name to see if the policy matches the other attributes. Policy 
     * check may be made against either a ScopedEventPolicyInfo object or its wrapped IPolicyInfo base. 
     * 
     * @param inInfo either a ScopedEventPolicyInfo object or its wrapped IPolicyInfo base.
     * @param inPolicyName the policy name to check against. 
     * @param inType the policy type to check against. 
     * 
     * @return True if policy name and type match.
     */
    protected static boolean policyMatch(IPolicyInfo inInfo, String inPolicyName, PolicyType inType)
    {
        IPolicyInfo info = inInfo;
        // A scoped policy is matched by the name and type of the policy it wraps.
        if(info instanceof ScopedEventPolicyInfo)
        {
            info = (((ScopedEventPolicyInfo)(inInfo)).getWrappedPolicyInfo());
        }

        return info.getPolicyType() == inType 
                && info.getName().equals(inPolicyName);
    }
    
    /**
     * Check to see if the supplied policy is configured to evaluate immediately and if the current application matches
     * the set of application names of the accumulator. 
     * 
     * @param inInfo
     * @param inAccum
     * @param inEvent
     * @return
     */
    protected boolean needToEvaluate(IPolicyInfo inInfo, Accumulator inAccum, ServiceInvokeEvent inEvent)
    {
        // Both the immediate-evaluation flag and the event's application must match before
        // anything is published.
        return inInfo.evaluatePolicyImmediately() && inAccum.isApplicationForAccumulator(inEvent.getApplicationId());
    }
 
    /**
     * Only a retired key passes. A null key, a name or type that differs from the policy, or a key
     * that is still active all return false.
     */
    protected boolean verifyHashkey(MacMapHashkey       inHashKey,
            						IPolicyInfo         inInfo,
            						PolicyActionKey     inPolicyKey)
    {
    	boolean keyOk = false;
    	
    	if(inHashKey == null)
    	{
    		// The accumulator for this hash-key has been removed from the cache.
    	     	
        	LOG_RES.logger().trace("0206.0050", new Object[]{inPolicyKey.toString()});
    	}
    	else if(!inHashKey.getPolicyName().equals(inInfo.getName()))
    	{
    		// Policy name mismatch.
    	    
        	LOG_RES.logger().trace("0206.0051", new Object[]{inHashKey, inPolicyKey.toString()});
    	}
    	else if(inHashKey.getType() != inInfo.getPolicyType())
    	{
    		// Policy type mismatch.
    	    
        	LOG_RES.logger().trace("0206.0052", new Object[]{inHashKey, inPolicyKey.toString()});
    	}
    	else if(inHashKey.isActiveKey())
    	{
    		// This is the newest key for this policy.
    	    
        	LOG_RES.logger().trace("0206.0054", new Object[]{inHashKey, inPolicyKey.toString()});
    	}
    	else
    	{
    		keyOk = true;
    	}
    	
    	return keyOk;
    }

    protected boolean isPolicyBreached(IPolicyInfo inInfo, Accumulator inAccum, MacMapHashkey macHashkey, Accumulator[] inOutAcc)
    {
        // rc starts true, so a policy that is not a ConditionalPolicyInfo counts as breached
        // unless the alert checks below turn it off.
        boolean rc = true;
        if (inAccum == null)
        {
            // May have been removed while the evaluator was running.
            rc = false;

            LOG_RES.logger().trace("0206.0029", new Object[]{macHashkey});
        }
        else
        {
            IPolicyInfo wrappedInfo = BaseConfigManager.getWrappedIPolicyInfo(inInfo); 
    	    
    	    // check all against scoped and unscoped policies
    	    if (wrappedInfo instanceof ConditionalPolicyInfo)
    	    {
    	        rc = policyBreached((ConditionalPolicyInfo) wrappedInfo, inAccum);
            }

            // Performance-data policies and policies without an alert config skip breach counting.
            if(rc && wrappedInfo instanceof AlertedPolicyInfo && notPerfDataPolicy(wrappedInfo))
            {
                // check frequency alerts for the ConditionalPolicyInfo
                AlertedPolicyInfo alertedPolicy = (AlertedPolicyInfo)wrappedInfo;
    	        AlertConfig alertConfig = alertedPolicy.getAlertConfig();
    	        if (alertConfig != null) 
    	        {
    	            // Breach counting stops at 2. With frequency ONCE the first breach takes the
    	            // count from 0 to 1 and alerts. The next breach takes it from 1 to 2 and is
    	            // skipped. Every later breach finds the count at 2, is not incremented and
    	            // stays skipped.
    	            if(inAccum.getBreachCount() < 2)
    	            {
    	                // Increment the breach count on the accumulator stored in the cache 
    	                // and hand the updated accumulator back to the caller.  
    	                inAccum = inOutAcc[0] = incrementBreachNoLock(inInfo.getApiId(), macHashkey);
    	            }
    	            
    	            if (inAccum == null)
    	            {
    	                // May have been removed while the evaluator was running.
    	                rc = false;
    	                
    	                LOG_RES.logger().trace("0206.0029", new Object[]{macHashkey});
    	            }
    	            else if(AlertFrequencyType.ONCE == alertConfig.getFrequency() )
    	            {
    	                // If alert frequency is once and breach count != 1 then this violation was previously handled
    	                // and is skipped.
    	                rc = (inAccum.getBreachCount() == 1); 
    	            }
                }
            }
        }
		return rc;
    }
    
	protected boolean policyBreached(ConditionalPolicyInfo inInfo, Accumulator inAccum)
	{
    	PolicyRuleContext rulesetContext = new PolicyRuleContext(inAccum);
		
    	PolicyRuleExecutor ruleExec = new PolicyRuleExecutor(inInfo, rulesetContext);
		
    	return ruleExec.evaluate();
	}
    
    protected boolean notPerfDataPolicy(IPolicyInfo inInfo)
    {
        return inInfo.getPolicyType() != PolicyType.PerformanceData;
    }
    protected MacMap<MacMapHashkey, Accumulator> getAccumulatorMap(String inKey)
    {
        MacMap<MacMapHashkey, Accumulator> macMap = null;
        
    	// A null or empty key is only logged and returns null without touching the cache; callers
    	// must handle null.
    	if(CollectionUtils.isEmpty(inKey))
    	{
    	    LOG_RES.logger().debug("0204.0102", new Object[]{"getAccumulatorMap", "cacheKey", inKey});
    	}
    	else
    	{
    		macMap = retrieveMacMap(inKey);
    	}
    	
    	
    	return macMap;
    }
    
    protected Accumulator incrementBreachNoLock(String inCacheKey, MacMapHashkey inHashkey)
    {
        Accumulator returnAccum = null;
        
        // A missing map throws. A missing entry returns null, but the map is still written back.
        MacMap<MacMapHashkey, Accumulator> macMap = retrieveMacMap(inCacheKey);
        if (macMap == null)
        {
            LOG_RES.logger().error("0206.0006", new Object[]{inCacheKey});
            throw IExceptionProvider.inst().getException(null, BUNDLE_NAME, "0206.0006", new Object[]{inCacheKey}, CLASS_LOADER);
        }

        returnAccum = macMap.get(inHashkey);
        
        if (returnAccum != null)
        {
        	returnAccum.bumpBreachCount();
        }
        
        // Write the map back to the cache.
        putAccumulatorMap(inCacheKey, macMap);
        
        return returnAccum;
    }
    
    ////////////////////////////
    //
    // Retrieve by type
    //
    ///////////////////////////
    public Accumulator getActiveAccumulator(String inServiceName, PolicyAction inAction, int inTargetInterval)
    {
        Accumulator returnAccum = null;
        
		MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
		if(macMap != null)
		{
			for(Map.Entry<MacMapHashkey, Accumulator> entry : macMap.entrySet())
			{
				if(isActiveKeyFor(inAction, entry.getKey()) && isInScope(inAction, entry.getKey()))
				{
					returnAccum  = entry.getValue();
					break;
				}
			}
		}
		
		// Returns a copy of the first active, in-scope match, so callers cannot alter the cached
		// accumulator.
		return returnAccum == null ? null : new Accumulator(returnAccum);
    }
    
    public MacEntry getActiveMacEntry(String inServiceName, PolicyAction inAction, int inTargetInterval)
    {
        MacEntry returnEntry = null;
        
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);

        if(macMap != null)
        {
            for(Map.Entry<MacMapHashkey, Accumulator> entry : macMap.entrySet())
            {
                if(isActiveKeyFor(inAction, entry.getKey()) && isInScope(inAction, entry.getKey()))
                {
                    // The key is shared with the map, while the accumulator is a copy.
                    returnEntry  = new MacEntry(entry.getKey(), new Accumulator(entry.getValue()));
                    break;
                }
            }
        }
        
        return returnEntry;
    }
    
    private boolean isInScope(PolicyAction inAction, MacMapHashkey hashKey)
    {
        return inAction.getScope().equals(hashKey.getScope());
    }

    private boolean isActiveKeyFor(PolicyAction inAction, MacMapHashkey inHashKey)
    {
        return inAction.getName().equals(inHashKey.getPolicyName())
                        && inAction.getCollectionKey().equals(inHashKey.getCollectionKey())
                        && inHashKey.isActiveKey()
                        ;
    }

    ////////////////////////////
    //
    // Retrieve accumulator
    //
    ///////////////////////////
    public Accumulator getAccumulator(String inServiceName, MacMapHashkey inKey)
    {
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        
        return macMap == null ? null : macMap.get(inKey);
    }

    public boolean serviceHasAccumulators(String inServiceName)
    {
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
		return macMap != null && macMap.size() > 0;
    }


    ///////////////////////////////
    // 
    // Accumulator Methods
    // 
    ///////////////////////////////

    /**
     * Add an accumulator for the supplied hash-key to the map stored under the cache key, retiring the
     * accumulator of the previous key for the same policy.
     * 
     * @param inHashKey the hash-key of the new accumulator.
     * @param inCacheKey the cache key of the accumulator map.
     * @param inNames the list of applications to be attached to the accumulator.
     */
    protected void doAdd(MacMapHashkey inHashKey, String inCacheKey, List<String> inNames, String inServiceName, String inCollectionKey, String serviceDisplayName, String apiVersion)
    {
		MacMap<MacMapHashkey,Accumulator> macMap = getAccumulatorMap(inCacheKey);
		if(macMap == null)
		{
			macMap = new MacMap<MacMapHashkey,Accumulator>();
			// A new map uses the cache key as its lock key.
			macMap.setLockKey(inCacheKey);
			
			LOG_RES.logger().debug("0200.0014", new Object[]{inCacheKey});
		}
		
		Accumulator prevAcc = null;
		// If an accumulator already exists for this key, it is kept rather than replaced.
		Accumulator newAcc = macMap.get(inHashKey);
		
		// get the key to the previous accumulator for the same Policy.
		MacMapHashkey prevMacHashkey = inHashKey.getPreviousKey();
		if(prevMacHashkey != null)
		{
			// The previous accumulator is taken out before its key is marked inactive and put back
			// at the end. Its entry is then stored under the key object carrying the inactive
			// flag. If the map held no accumulator for that key, only the flag changes and nothing
			// is re-added.
			prevAcc = macMap.remove(prevMacHashkey);
			// Mark the previous key as no longer active.  
			prevMacHashkey.setActiveKey(false);
		}
		
		if(newAcc == null)
		{
			// A new accumulator inherits the up or down state of the one it replaces, and starts
			// as up when there is none.
			boolean priorServiceState = prevAcc == null ? true : prevAcc.isApiUpNow();
			newAcc = new Accumulator(priorServiceState);
			newAcc.setApplicationNames(inNames);
			
			newAcc.setApiId(inServiceName);
			newAcc.setApiVersion(apiVersion);
			newAcc.setApiName(serviceDisplayName);
			
			if(CollectionUtils.neitherNullNorEmpty(inCollectionKey))
			{
			    newAcc.setCollectionKey(inCollectionKey);
			}

			// The new interval starts here; the previous accumulator's interval is stopped below.
			newAcc.getTimeInterval().start();
			
			LOG_RES.logger().debug("0200.0015", new Object[]{inCacheKey, inHashKey});
		}
		else
		{
			// The Accumulator already exists, so the existing one is kept.
		    
			LOG_RES.logger().debug("0200.0011", new Object[]{inCacheKey, inHashKey});
		}
		
	    if (prevAcc != null)
	    {
		    prevAcc.getTimeInterval().stop();
		    macMap.put(prevMacHashkey, prevAcc);
	    }
		macMap.put(inHashKey, newAcc);
		
		// Now clean up the keys leading up to but not including the active key. 
		if(prevMacHashkey != null)
		{
    		// Only the active key and its immediate predecessor are kept. For keys k1, k2, k3 in
    		// order, adding k3 stops and keeps k2 and removes k1. A retired accumulator therefore
    		// stays until the next policy change, and doFindAccumulators can collect it in the
    		// meantime.
    		prevMacHashkey = prevMacHashkey.getPreviousKey();
    		
    		// remove any existing keys leading up to the hash key representing the current policy.
    		if(prevMacHashkey != null && !prevMacHashkey.isActiveKey())
    		{
    			macMap.remove(prevMacHashkey);
    		}
		}
		
		// Every change ends with putAccumulatorMap so that the cache holds the changed map.
		putAccumulatorMap(inCacheKey, macMap);
	}

    
    protected void doUpdate(String inCacheKey, MacMapHashkey inHashkey, Accumulator accumulator)
    {
		MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inCacheKey);
		
		macMap.put(inHashkey, accumulator);
		
		putAccumulatorMap(inCacheKey, macMap);
	}

    
    /**
     * Remove Accumulators using supplied parameters.
     * 
     * @param inServiceName
     * @param inKeys
     * @param inRemoveAll
     * @return
     */

    protected List<Accumulator> doRemoveAccumulators(String inServiceName, List<MacMapHashkey> inKeys, boolean inRemoveAll)
    {
        List<Accumulator> returnAccs = new ArrayList<Accumulator>();
        
        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        if (macMap == null)
        {
            LOG_RES.logger().error("0206.0006", new Object[]{inServiceName});
            throw IExceptionProvider.inst().getException(null, BUNDLE_NAME, "0206.0006", new Object[]{inServiceName}, CLASS_LOADER);
        }
        
        int tallySz = inKeys == null ? 0 : inKeys.size();
        // With inRemoveAll the whole map is cleared, but the returned list stays empty. A null key
        // list counts as zero keys.
        if(inRemoveAll)
        {
            macMap.clear();
        }
        else if(tallySz > 0)
        {
        	for(MacMapHashkey hashKey : inKeys)
        	{
			    Accumulator acc = macMap.get(hashKey);
			    if(acc != null)
			    {
			        returnAccs.add(acc);
			        
			        Object o = macMap.remove(hashKey);
			        LOG_RES.logger().debug("0200.0019", new Object[] { o, hashKey });
			    }
			    else
			    {
			        LOG_RES.logger().debug("0206.0028", new Object[]{hashKey});
			    }
        	}
        	if (macMap.size() == 0)
    	    {
    	        LOG_RES.logger().debug("0206.0021", new Object[] { inServiceName });
    	    }
        }
        
		// The map is written back even when nothing was removed.
		putAccumulatorMap(inServiceName, macMap);
        
        return returnAccs;
    }


    /**
     * Remove all Accumulators specified by supplied parameters.
     * 
     * @param inServiceName
     * @param inActionKey
     * @return the list of Accumulators removed
     */
    protected List<Accumulator> doRemoveAccumulators(String inServiceName, PolicyActionKey inActionKey)
    {
        List<Accumulator> returnAccs = null;

        MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
        if (macMap == null)
        {
            LOG_RES.logger().error("0206.0006", new Object[]{inServiceName});
            throw IExceptionProvider.inst().getException(null, BUNDLE_NAME, "0206.0006", new Object[]{inServiceName}, CLASS_LOADER);
        }
        
        // Keys are collected first and removed afterwards, so the map is not changed while its key
        // set is being iterated. Matching is by name and type only, so all scopes and both active
        // and retired keys are removed.
        List<MacMapHashkey> keysToRemove = getKeysToRemove(macMap, inActionKey); 
        if(keysToRemove.isEmpty())
        {
            LOG_RES.logger().debug("0206.0021", new Object[] { inServiceName });
            returnAccs = new ArrayList<Accumulator>();
        }
        else
        {
            returnAccs = removeKeys(macMap, keysToRemove);
        }
        
        putAccumulatorMap(inServiceName, macMap);
        
        return returnAccs;
    }

    /**
     * Return all keys whose policy name and type match the supplied action key. 
     * @param inMap map to scan for keys.
     * @param inActionKey the policy name and type to match 
     * @return
     */
    private List<MacMapHashkey> getKeysToRemove(MacMap<MacMapHashkey, Accumulator> inMap, PolicyActionKey inActionKey)
    {
        List<MacMapHashkey> returnList = new ArrayList<MacMapHashkey>();
        
        for(MacMapHashkey nextKey : inMap.keySet())
        {
            if(keyIsForAction(nextKey, inActionKey))
            {
                returnList.add(nextKey);
            }
        }
        
        return returnList;
    }

    /**
     * Check whether the hash-key has the policy name and type of the supplied action key. 
     * @param inHashkey the hash-key to check.
     * @param inActionKey the policy name and type to match 
     * @return
     */
    private boolean keyIsForAction(MacMapHashkey inHashkey, PolicyActionKey inActionKey)
    {
        return inActionKey.getName().equals(inHashkey.getPolicyName())
                && inActionKey.getType() == inHashkey.getType();
    }

    private List<Accumulator> removeKeys(MacMap<MacMapHashkey, Accumulator> inMap, List<MacMapHashkey> inKeys)
    {
        List<Accumulator> returnAccs = new ArrayList<Accumulator>();

        // Remove each key from the map maintaining a running list of removed Accumulator objects.
        for(MacMapHashkey nextKey : inKeys)
        {
            // Every key comes from this map, so each removal yields an accumulator.
            Accumulator acc = inMap.remove(nextKey);
            returnAccs.add(acc);
    
            LOG_RES.logger().debug("0200.0019", new Object[] { acc, nextKey });
        }
        
        return returnAccs;
    }


    /**
     * Add a list of events to each accumulator whose hash-key indicates that the event is relevant to 
     * the accumulator and currently up-to-date to the same policy created on this same interval. 
     * 
     * @param inServiceName
     * @param inEventList
     */
	protected void doAddEvents(String inServiceName, List<ServiceInvokeEvent> inEventList) 
	{
    	// get all service scoped configured MAC map
		MacMap<MacMapHashkey, Accumulator> macMap = getAccumulatorMap(inServiceName);
		
		// Policies are collected once per event, so the same policy can appear more than once.
		// findPolicyInfo uses the first match.
		List<IPolicyInfo> svcPolicies = new ArrayList<IPolicyInfo>();
		for(ServiceInvokeEvent evt : inEventList)
		{
		    svcPolicies.addAll(BaseConfigManager.collectScopedPolicies(inServiceName, evt.getScope()));
		}

        Map<IPolicyInfo, PolicyAction> policyActions = new HashMap<IPolicyInfo, PolicyAction>();
        for(IPolicyInfo policyInfo : svcPolicies)
        {
            String scope = null;
            if(policyInfo instanceof ScopedEventPolicyInfo)
            {
                scope = ((ScopedEventPolicyInfo)policyInfo).getScopeKey();
            }

            // Scoped policies register their action under their scope key; all others use a null
            // scope.
            PolicyAction policyAction = BaseIntervalManager.inst().getRegisteredAction(new PolicyActionKey(policyInfo, scope));
            policyActions.put(policyInfo, policyAction); 
        }

            // When no map is stored for the service, the events are dropped and nothing is written
            // back.
            if (macMap != null)
            {
                if (macMap.size() == 0)
                {
                    LOG_RES.logger().debug("0206.0021", new Object[] { inServiceName });
                }
        		    	
        		    	for(ServiceInvokeEvent nextEvent : inEventList)
                        {
        		    		// One Stat is borrowed per event and shared by all accumulators that
        		    		// event reaches. The finally block returns it to the pool even when
        		    		// applying the event throws.
        		    		Stat sieStat = null;
        		    		try
        		    		{
        		    			sieStat = initStatFrom(nextEvent);
                        		Iterator<Map.Entry<MacMapHashkey, Accumulator>> itKeys = macMap.entrySet().iterator();
                        		while(itKeys.hasNext())
                                {
                        			Map.Entry<MacMapHashkey, Accumulator> entry = itKeys.next();
                        			
                        			// Excluding the previous keys of the same policy is left up to applyEventToPolicyAccum().
                        			MacMapHashkey macHashkey = entry.getKey();
                        			if(macHashkey == null)
                        			{
                        			    LOG_RES.logger().error("0206.0008", new Object[]{inServiceName});
                        			    throw IExceptionProvider.inst().getException(null, BUNDLE_NAME, "0206.0008", new Object[]{inServiceName}, CLASS_LOADER);
                        			}
                        			else if(macHashkey.isActiveKey())
                        			{
                        				Accumulator acc =  entry.getValue(); 
                        				if(nextEvent.isSubscriptionUser())
                        				{
                        		            // For subscription users, a rejected-request fault is
                        		            // not counted when the event's application belongs to
                        		            // this accumulator. Every other event is applied as
                        		            // usual.
                        		            if(nextEvent.getFaultReason() instanceof IRejectedRequestException && acc.isApplicationForAccumulator(nextEvent.getApplicationId()))
                        		            {
                        		                // Do not count quota fault for subscription quota updates
                        		                // quota updates are not seen by subscription users
                        		            }
                        		            else
                        		            {
                                				applyEventToPolicyAccum(nextEvent, sieStat, macHashkey, acc, svcPolicies, policyActions);
                        		            }
                        				}
                        				else
                        				{
                            				applyEventToPolicyAccum(nextEvent, sieStat, macHashkey, acc, svcPolicies, policyActions);
                        				}
                        			}
        		    			}
        		            }
        		    		finally
                            {
        		            	if(sieStat != null)StatPool.getRegisteredPool().returnToPool(sieStat);
        		            }
                        }
                    	
                        // Write the map back to the cache.
                        putAccumulatorMap(inServiceName, macMap);
                        
                        if(LOG_RES.logger().isTraceEnabled())
                        {
                            Object[] badArgs = {inEventList.size(),
                                                    macMap.size(),
                                                    macMap.keySet(),
                                                    macMap.values()};
                            
                            LOG_RES.logger().trace("0206.0038", badArgs);
                        }
    		}

   }
	
	protected List<Accumulator> doFindAccumulators(MacMapHashkey inHashKey, IPolicyInfo inInfo, PolicyAction inAction, PolicyActionKey inPolicyKey)
    {
        Accumulator acc = null;

        List<MacMapHashkey> macsToSend = new ArrayList<MacMapHashkey>();
        List<MacMapHashkey> macsToSkip = new ArrayList<MacMapHashkey>();

        // The lookup uses the policy's API id, while removal uses the action's cache key.
        String serviceName = inInfo.getApiId();
        
        MacMapHashkey macHashkey = inHashKey;
        // When the key fails verification, acc stays null. isPolicyBreached then returns false and
        // the key is removed without being returned.
        if(verifyHashkey(macHashkey, inInfo, inPolicyKey))
        {
            acc = getAccumulator(serviceName, macHashkey);
        }
    
        Accumulator[] updatedAcc = new Accumulator[1];
        // updatedAcc is filled by isPolicyBreached but not read here. The returned list comes from
        // the removal, which yields the accumulator as it is stored in the cache.
        boolean includeMe = isPolicyBreached(inInfo, acc, macHashkey, updatedAcc);
    
        if(includeMe)
        {
            macsToSend.add(macHashkey);
        }
        else
        {
            macsToSkip.add(macHashkey);
            LOG_RES.logger().trace("0206.0031", new Object[]{macHashkey});
        }

        // Each call handles one key, so the returned list holds at most one accumulator.
        List<Accumulator> returnAccs = doRemoveAccumulators(inAction.getMacCacheKey(), macsToSend,false);
        
        // Skipped keys are removed as well; their accumulators are not returned.
        doRemoveAccumulators(inAction.getMacCacheKey(), macsToSkip,false);
        return returnAccs;
    }

	
}

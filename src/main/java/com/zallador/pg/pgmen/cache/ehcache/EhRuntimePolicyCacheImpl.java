/*
 * Holds a cluster-wide cache in which each service name maps to its list of IPolicyInfo, and one
 * reserved key holds the current interval as an Integer. Every mutation and every interval bump
 * runs under the write lock of that reserved key rather than the service's key, so all writers
 * queue on a single lock. Reads take no lock. A policy is replaced by removing any matching entry
 * from the list and appending the new one, then writing the whole list back. The interval only
 * advances when CacheManager reports this node as the controlling node.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.IPolicyInfo;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.PolicyType;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheTypes;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCacheUtil;
import com.zallador.pg.pgmen.policy.IntervalManager;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Cluster-wide cache of runtime policies.
 * <p>
 * Each service name key holds the list of policies for that service; the key
 * "currentInterval" holds the current interval number.
 */
public class EhRuntimePolicyCacheImpl extends EhcacheCacheImplementationBase implements RuntimePolicyCache {

	final String BUNDLE_NAME = LOG_RES.bundleName();
	final  ClassLoader CLASS_LOADER = LOG_RES.loader();

	public final static String CURRENT_INTERVAL_KEY 	= "currentInterval";
	public final static String CACHE_NAME 			= "RuntimePolicyCache";
	
	protected EhRuntimePolicyCacheImpl(CacheManager inFacade) {
		super(inFacade, CACHE_NAME);
	}
	
	
	@Override
	public int getCurrentInterval() {
		// Yields 0 and logs a warning when the key is absent or holds null; otherwise the base
		// class's getElementValue reads the stored Integer.
		int interval = 0;
		Element keyedEl = getCache().get(CURRENT_INTERVAL_KEY);
		if ((keyedEl != null) && (keyedEl.getValue() != null)) {
			interval = getElementValue(keyedEl, Integer.class); 
		} else {
			LOG_RES.logger().warn("0204.0013", new Object[] {CacheTypes.CCC, CURRENT_INTERVAL_KEY});
		}
		return interval; 
	}

	
	/**
	 * 
	 * @return An empty Set if nothing in the cache
	 */
	@Override
	public Set<String> listServices() {
		HashSet<String> returnList = new HashSet<String>();
		List<String> keys = getCache().getKeys();
		// Every key except the interval key counts as a service name, so an empty cache or one
		// holding only the interval gives an empty set.
		for (String nextkey : keys) {
			if ( ! CURRENT_INTERVAL_KEY.equals(nextkey))
				returnList.add(nextkey);
		}
		return returnList; 
	}

	
	@Override
	public void addPolicy(final IPolicyInfo policyInfo) {
		if (policyInfo == null) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"addPolicy", "policyInfo", policyInfo} );
			return;
		}
		// A policy without a service name throws before any lock is taken, since it would have no
		// key to store under.
		final String serviceName = policyInfo.getServiceName();
		if (serviceName == null) {
			LOG_RES.logger().error("0200.0026", new Object []{policyInfo.getName()});
			throw new PgMenException(BUNDLE_NAME, "0200.0026", new Object []{policyInfo.getName()}, CLASS_LOADER);
		}
		
		executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) { // lock on a key which is added to the cache
			@ Override
			public void run() {
				doAddPolicy(policyInfo);
			}
		});
	}
	

	/**
	 * Example: cached [p1,p2] and an incoming p2' that the util treats as matching p2 gives
	 * [p1,p2'], put back as one element. A service with no list starts a new one.
	 */
	protected void doAddPolicy(final IPolicyInfo policyInfo) {
		final Ehcache myCache = getCache();
			
		final String serviceName = policyInfo.getServiceName();	
		List<IPolicyInfo> policyList = extractListValue(myCache.get(serviceName));

		if (policyList == null) policyList = new ArrayList<IPolicyInfo>();

		if (RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo)) {
			// debug the replacement of a policy
			LOG_RES.logger().debug("0200.0021", new Object []{policyInfo.getReportName(), serviceName});  
		}
		policyList.add(policyInfo);
		myCache.put(new Element(serviceName, policyList));
	}
	
	
	@Override
	public void removePolicy(final IPolicyInfo policyInfo) {
		if (policyInfo == null) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"removePolicy", "policyInfo", policyInfo} );
			return;
		}
		executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) { // lock on a key which is added to the cache
			@ Override
			public void run() {
				doRemove(policyInfo);
			}
		});
	}

	/**
	 * With no list cached it only warns and writes nothing; with a list it re-puts the list even
	 * when no match was found.
	 */
	protected void doRemove(final IPolicyInfo policyInfo) {
		final Ehcache myCache = getCache();
		final String serviceName = policyInfo.getServiceName();
		List<IPolicyInfo> policyList = extractListValue(myCache.get(serviceName));
		if (policyList == null) {
			LOG_RES.logger().warn("0200.0024", new Object[] {serviceName, policyInfo});
			return;
		}
		boolean wasRemoved = RuntimePolicyCacheUtil.removePolicyFromList(policyList, policyInfo);
		if ( ! wasRemoved) { 
			LOG_RES.logger().warn("0200.0024", new Object[] {serviceName, policyInfo});  
		}
		// Put even when nothing was removed.
		myCache.put(new Element(serviceName, policyList));
	}
	
	
	@Override
	public void removePolicies(final String serviceName) {
		if (StringUtils.isEmpty(serviceName)) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"removePolicies", "serviceName", serviceName } );
			return;
		}
		executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) { 
			@ Override
			public void run() {
				doRemovePolicies(serviceName);
			}
		});
	}
	
	protected void doRemovePolicies(final String serviceName) {
		// remove returns false when there was no entry; that case is only logged at debug.
		boolean isRemoved = getCache().remove(serviceName);
		if (!isRemoved) {
		    LOG_RES.logger().debug("0200.0025", new Object[] {serviceName});
		}
	}
	

	@Override
	public List<IPolicyInfo> getPolicies(final String serviceName) {
		List<IPolicyInfo> policyList = policiesForService(serviceName);
		// The empty list from Collections.emptyList is immutable, so callers must not add to the
		// result when a service has no policies.
		return (policyList == null) ? Collections.<IPolicyInfo>emptyList() : policyList;
	}

	
	/**
	 * Returns null for an empty name, a missing entry or an empty list. Otherwise it returns a new
	 * ArrayList holding the cached list's contents.
	 */
	private List<IPolicyInfo> policiesForService(final String serviceName) {
		List<IPolicyInfo> policyList = null;
		if (StringUtils.isEmpty(serviceName)) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"getPolicies", "serviceName", serviceName} );
		} else {
			List<IPolicyInfo> infosList = extractListValue(getCache().get(serviceName));
			if (CollectionUtils.neitherNullNorEmpty(infosList)) {
				policyList = new ArrayList<IPolicyInfo>();
				policyList.addAll(infosList);
			}
		}
		return policyList;
	}
	
	
	/**
	 * The interval number is kept cluster-wide in the group's RuntimePolicyCache.
	 * Only the controlling node increments and stores it.
	 * @return int  the new interval value
	 */
	@Override
	public int bumpCurrentInterval() {
		// The operation overwrites this slot with the interval it computed; the array carries that
		// value out of the anonymous class.
		final int [] interval = new int[] {-1};
		executeWithWriteLock(new KeyedOperation<Serializable>(CURRENT_INTERVAL_KEY) { 
			@ Override
			public void run() {
				interval[0] = doIncrementInterval();
			}
		});
		return interval[0];
	}

	
	/**
	 * Starts from IntervalManager's interval, not the cached value. Example: with 7 reported, the
	 * controlling node stores and returns 8, while any other node writes nothing and returns 7.
	 */
	protected int doIncrementInterval() {
		int interval = IntervalManager.inst().getCurrentInterval();
		if (CacheManager.inst().isControllingNodeInCluster()) {
			interval++;
			getCache().put(new Element(CURRENT_INTERVAL_KEY, Integer.valueOf(interval)));
		}
		return interval;
	}

	
	@Override
	public IPolicyInfo getPolicyInfo(final String policyName, final PolicyType policyType, final String serviceName) {
		IPolicyInfo policyInfo = null;
		if (StringUtils.isEmpty(policyName)) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"getPolicyInfo", "policyName", policyName});
			return policyInfo;
		} 
		
		if (StringUtils.isEmpty(serviceName)) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"getPolicyInfo", "serviceName", serviceName});
			return policyInfo;
		}
		
		if (policyType == null) {
			LOG_RES.logger().debug("0204.0101", new Object[] {"getPolicyInfo", "policyType", policyType});
			return policyInfo;
		}

		// Goes through getPolicies so an unknown service yields an empty list for the filter.
		List<IPolicyInfo> policies = getPolicies(serviceName);
		return RuntimePolicyCacheUtil.filterPolicyInfoList(policies, policyName, policyType);
	}


	public CacheTypes getCacheType() {
		return CacheTypes.CCC;
	}
	
	
	// ----------------  Helper methods

	private List<IPolicyInfo> extractListValue(Element inElement) {
		// The cast is unchecked, so element types are not verified. A missing element or non-List
		// value returns null, which callers treat as no policies.
		List<IPolicyInfo> returnList = null;
		if (inElement != null) {
			Object valueObj = inElement.getValue();
			if (valueObj instanceof List) {
				returnList = (List<IPolicyInfo>) valueObj;
			}
		}
		return returnList;
	}
	
}

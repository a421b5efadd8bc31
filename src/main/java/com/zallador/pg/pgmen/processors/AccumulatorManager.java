/*
 * Buffers service invocation events per service name and hands them in batches to the metric
 * accumulator cache. add appends under the instance lock; once a service's list grows past the
 * interval manager's flush threshold, add removes that list and drains it after the lock is
 * released. exec drains every list present when it starts. One shared instance comes from inst().
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.policy.IntervalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccumulatorManager extends DCProcessor {

	/**
	 * Service name to pending events; every read and write happens inside synchronized(this).
	 */
	protected Map<String, List<ServiceInvokeEvent>> _eventMap = null;
	private static AccumulatorManager _me = null;
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(AccumulatorManager.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	private AccumulatorManager() {
		_eventMap = new HashMap<String, List<ServiceInvokeEvent>>();
	}
	/**
	 * Synchronized on the class, so two first calls at once still get one instance.
	 */
	public static synchronized AccumulatorManager inst() {
		if(AccumulatorManager._me == null) {
			_me = new AccumulatorManager();
		}
		return _me;
	}

	/**
	 * Pending events are discarded without being drained; the next inst() builds a new manager.
	 */
	private void shutdown(){
		_eventMap.clear();
		_me = null;
	}

	public void add(ServiceInvokeEvent inSie) throws Exception {
		List<ServiceInvokeEvent> sieList= null;
		int sieListSize = 0;
		List<ServiceInvokeEvent> sieListToDrain = null;
		String macCacheKey = inSie.getServiceName();
        
		// An event without a service name can't be keyed, so it is logged and dropped.
		if(macCacheKey == null){
			LOG_RES.logger().warn("0206.0027", new Object[0]);
			return;
		}
		synchronized(this){
			sieList = _eventMap.get(macCacheKey);
			if (sieList == null) {
				sieList = new ArrayList<ServiceInvokeEvent>();
				_eventMap.put(macCacheKey, sieList);
			}
			sieList.add(inSie);
			sieListSize = sieList.size();	
			// The test is strictly greater: with a threshold of 100, the 101st buffered event for
			// a service triggers the drain, and the next event starts a new list.
			if(sieListSize > IntervalManager.inst().getSieFlushThreshold()){
				sieListToDrain = _eventMap.remove(macCacheKey);
			}
		}
		/* It's more efficient to processes the SIEs outside the lock..drain them here*/
		if(sieListToDrain != null){
			// The removed list is no longer reachable through the map, so only this thread touches
			// it, and other threads can keep adding while the cache is updated.
			drain(macCacheKey, sieListToDrain);
		}		
	}
	protected void drain(String inServiceCacheKey, List<ServiceInvokeEvent> inSieList) throws Exception{
		addEventsToAccumulators(inServiceCacheKey,inSieList);
	}
	private void addEventsToAccumulators(String inServiceCacheKey, List<ServiceInvokeEvent> inSieList) throws Exception{
		// exec can pass null here when add drained the same key between exec's snapshot and its
		// remove.
		if(inServiceCacheKey == null){
			return;
		}
		if(inSieList == null){
			return;
		}	
		if(inSieList.size() == 0){
			return;
		}
		CacheManager.inst().getMetricAccumulatorCache().addEventsToAccumulators(inServiceCacheKey, inSieList);
	}

	protected void exec() throws Exception {
		List<ServiceInvokeEvent> sieList= null;
		String macCacheKey = null;
		String[] virtualServices = null;
		synchronized(this){
			/*
			 * Build a string array of keys that need to be processed for this interval
			 * and then remove the lists for those keys from the cache of collected SIEs
			 */
			int sz = _eventMap.keySet()==null?0:_eventMap.keySet().size();
			virtualServices = new String[sz];
			// Keys are copied under the lock so the loop below never iterates the live key set
			// while add changes it.
			_eventMap.keySet().toArray(virtualServices);
		}
		if(virtualServices != null){
			for(int i = 0; i < virtualServices.length;i++){
				macCacheKey = virtualServices[i];
				synchronized(this){
					// Each list is taken under the lock on its own; keys created after the
					// snapshot wait for the next exec.
					sieList = _eventMap.remove(macCacheKey);							
				}
				drain(macCacheKey, sieList);
			}
		}
	}
}

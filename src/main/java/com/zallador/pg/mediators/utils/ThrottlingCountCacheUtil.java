/*
 * Keeps in-memory usage counters in one static map shared by all threads, keyed by API id and then
 * by app id. addCount raises one app's count by one. reduceCount lowers both that app's entry and
 * the ALL_CONSUMER entry, never below zero. clearCount drops every counter of an API.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.pgmen.policy.ConsumerType;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ThrottlingCountCacheUtil {
	  private static ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>> countMap =
	            new ConcurrentHashMap<String, ConcurrentHashMap<String, Integer>>();
	  private static final String STR_ALL_CONSUMER = ConsumerType.ALL_CONSUMER.getName();
	  
	   
	    public static void addCount(String apiId, String appId){
	        if(appId==null){
	            return;
	        }
	        // The API's map is registered on first use, and the id's count starts at 1.
	        countMap.computeIfAbsent(apiId, k -> new ConcurrentHashMap<String, Integer>()).merge(appId, 1, Integer::sum);
	    }
	    /**
	     * Returns 0 for a null id or an unknown API. For a known API that lacks the id, this call
	     * also stores a 0 entry for it.
	     */
	    public static Integer getCount(String apiId, String appId){
	        if(appId==null){
	            return 0;
	        }
	        ConcurrentHashMap<String, Integer> appMap = countMap.get(apiId);
	        AtomicInteger count = new AtomicInteger(0);
	        if(appMap!=null){
	            if(appMap.get(appId)!=null){
	                count = new AtomicInteger(appMap.get(appId));
	            }else{
	                count = new AtomicInteger(0);
	                appMap.put(appId, count.get());
	            }
	        }
	        return count.get();
	    }
	    
	    public static void reduceCount(String apiId, String appId){
	        if(appId==null){
	            return;
	        }
	        reduce(apiId, appId);
	        reduce(apiId, STR_ALL_CONSUMER);
	    }

		private static void reduce(String apiId, String appId) {
			ConcurrentHashMap<String, Integer> appMap = countMap.get(apiId);
			// A positive count means the API map existed when getCount read it.
			Integer count = getCount(apiId, appId);
			if (count > 0) {
				// The value is checked again under the map's lock, so two racing decrements stop
				// at zero; for example, count 1 goes to 0, and a second reduce leaves it at 0.
				appMap.computeIfPresent(appId, (k, v) -> v > 0 ? v - 1 : v);
				// This puts the map back if clearCount removed the API in the meantime.
				countMap.putIfAbsent(apiId, appMap);
			} 
		}

	    public static void clearCount(String apiId){
	        countMap.remove(apiId);
	    }
}

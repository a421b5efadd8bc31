/*
 * Keeps a thread-safe tally of how many responses ended with each integer status code.
 */
package com.zallador.pg.metrics;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AvailabilityMetricsCollector {
	public static final String BEAN_NAME = "availabilityMetricsCollector";
	/**
	 * Shared zero returned for codes never seen, so lookups never insert into the map; nothing
	 * here increments it.
	 */
	private static final AtomicLong LONG_ZERO = new AtomicLong(0);
	private Map<Integer, AtomicLong> metrics = new ConcurrentHashMap<Integer, AtomicLong>();
	
	/**
	 * Returns the live key view of the concurrent map, which reflects codes added later.
	 */
	public Collection<Integer> getCodes() {
		return metrics.keySet();
	}
	
	public long getCount(Integer code) {
		AtomicLong count = metrics.getOrDefault(code, LONG_ZERO);
		return count.get();
	}
	
	public void increaseCount(Integer code) {
		// computeIfAbsent creates the counter atomically, so concurrent first increments for the
		// same code are not lost.
		metrics.computeIfAbsent(code, k -> new AtomicLong()).incrementAndGet();
	}
}

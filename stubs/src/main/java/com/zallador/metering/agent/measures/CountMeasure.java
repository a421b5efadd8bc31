/*
 * Stand-in for the usage-metering agent's counting measure: counts completed uses per tenant.
 */
package com.zallador.metering.agent.measures;

import java.util.HashMap;
import java.util.Map;

import com.zallador.metering.agent.Measure;

public class CountMeasure extends Measure {

	private final Map<String, Long> counts = new HashMap<String, Long>();

	public CountMeasure(String name) {
		super(name);
	}

	@Override
	public String getKind() {
		return "count";
	}

	@Override
	public synchronized void record(String tenantId) {
		Long count = counts.get(tenantId);
		counts.put(tenantId, count == null ? 1L : count + 1);
	}

	@Override
	public synchronized long getValue(String tenantId) {
		Long count = counts.get(tenantId);
		return count == null ? 0 : count;
	}
}

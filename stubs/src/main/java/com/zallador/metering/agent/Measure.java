/*
 * Stand-in for the usage-metering agent's measure: one kind of usage it records per tenant.
 */
package com.zallador.metering.agent;

public abstract class Measure {

	private final String name;

	protected Measure(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the key the measure's value is reported under
	 */
	public abstract String getKind();

	/**
	 * Records one completed use for the tenant.
	 */
	public abstract void record(String tenantId);

	/**
	 * @return the value recorded for the tenant
	 */
	public abstract long getValue(String tenantId);
}

package com.zallador.pg.pgmen.policy;

/**
 * Consumer kinds a policy action applies to; each constant carries the name used for it in policy data.
 */
public enum ConsumerType {

	ALL_CONSUMER("AnyConsumer");

	private final String name;

	private ConsumerType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

/*
 * Elasticsearch destination config; its payload settings default to NONE through the inherited
 * getters.
 */
package com.zallador.pg.pgmen.policy.config;

public class ESConfig extends DestinationConfig {

	/** Serialization identifier. */
	private static final long serialVersionUID = 1L;

	public ESConfig() {
		super(DestinationConfigType.ELASTICSEARCH);
	}

}

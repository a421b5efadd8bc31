package com.zallador.pg.pgmen.policy.config;

public class MetricsConfig extends DestinationConfig {
	/** Serialization identifier. */
    private static final long serialVersionUID = 1L;

	/**
	 * Constructor for objects of type MetricsConfig.
	 */
    public MetricsConfig() {
        super(DestinationConfigType.METRICS);        
    	// Sets NONE explicitly, the same value the inherited getters would substitute for null.
    	this._includeRequest = PayloadType.NONE;
    	this._includeResponse = PayloadType.NONE;
    }
}

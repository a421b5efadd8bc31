package com.zallador.pg.pgmen.policy.config;

/**
 * Additional configuration data for a EDA destination.
 */
public class EDAConfig extends DestinationConfig {
    // definition of serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * Constructor for objects of type EDAConfig.
     */
    public EDAConfig() {
        // Fixes the type to EDA, the key this config is stored under.
        super(DestinationConfigType.EDA);
    }
}

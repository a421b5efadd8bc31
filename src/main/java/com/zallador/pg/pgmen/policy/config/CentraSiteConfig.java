package com.zallador.pg.pgmen.policy.config;

/**
 * Additional configuration data for a CentraSite destination.
 */
public class CentraSiteConfig extends DestinationConfig {
    // definition of serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * Constructor for objects of type CentraSiteConfig.
     */
    public CentraSiteConfig() {
        // Fixes the type to CENTRASITE, the key this config is stored under in a policy's
        // destination map.
        super(DestinationConfigType.CENTRASITE);
    }
}

package com.zallador.pg.pgmen.policy.config;

/**
 * Additional configuration data for a saving destination.
 */
public class SavingDestinationConfig extends DestinationConfig {
        // definition of serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * Constructor for objects of type SavingDestinationConfig.
     */
    public SavingDestinationConfig() {
        super(DestinationConfigType.SAVER);
    }


    /**
     * Constructor for objects of type SavingDestinationConfig.
     * @param destType Type of destination (probably <code>SAVER</code>).
     */
    public SavingDestinationConfig(DestinationConfigType destType) {
        // Lets this class be stored under another type key. The no-argument constructor, which
        // DestinationConfigurator's copy uses, always gives SAVER.
        super(destType);
    }
}

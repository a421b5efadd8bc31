package com.zallador.pg.pgmen.policy.config;

/**
 * Additional configuration data for a Jdbc destination.
 */
public class JdbcConfig extends DestinationConfig {
    // definition of serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * Constructor for objects of type JdbcConfig.
     */
    public JdbcConfig() {
        // Uses JDBC, the same type as JdbcDestinationConfig, so the two replace each other in a
        // policy's map.
        super(DestinationConfigType.JDBC);
    }
}

package com.zallador.pg.pgmen.policy.config;

/**
 * Additional configuration data for a JDBC destination.
 */
public class JdbcDestinationConfig extends DestinationConfig {
    // definition of serialVersionUID
	private static final long serialVersionUID = 1L;
	
    /**
     * Constructor for objects of type JdbcDestinationConfig.
     */
    public JdbcDestinationConfig() {
        // Shares the JDBC type with JdbcConfig, so setting either on a policy replaces the other.
        super(DestinationConfigType.JDBC);
    }
}

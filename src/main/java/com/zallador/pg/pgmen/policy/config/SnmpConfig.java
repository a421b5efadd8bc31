/*
 * Holds no SNMP-specific settings; only the destination type is fixed here, and payload options
 * are set later.
 */
package com.zallador.pg.pgmen.policy.config;

/** SNMP destination configuration.
 * 
 */
public class SnmpConfig extends DestinationConfig {
    private static final long serialVersionUID = 1L;

    public SnmpConfig() {
        super(DestinationConfigType.SNMP);
    }
}

package com.zallador.pg.pgmen.policy.config;

/** API Portal destination configuration; payloads and headers are excluded by default.
 * 
 */
public class PortalConfig extends DestinationConfig {
    private static final long serialVersionUID = 1L;

    public PortalConfig() {
        super(DestinationConfigType.APIPORTAL);
        // Explicitly excludes both payloads and both header sets, overriding whatever defaults the
        // base class assigns.
        _includeRequest = PayloadType.NONE;
        _includeResponse = PayloadType.NONE;
        _includeRequestHeaders = PayloadType.NONE;
        _includeResponseHeaders = PayloadType.NONE;
    }
}

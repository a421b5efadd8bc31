package com.zallador.pg.security;

import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.synapse.MessageContext;

/**
 * Interface for Outbound Security IS Handler.
 *
 */
public interface IOutboundISSecurityHandler {
    /**
     * Name under which the implementation is registered as a bean. Lookups of the handler must use
     * this exact string.
     */
    public static final String BEAN_NAME = "OutboundSecurityISHandler";
    
    /**
     * Sends a {@code KerberosToken} to the Integration Server.
     * 
     * @param msgContext
     *            {@code MessageContext} instance.
     * @param config
     *            {@code KerberosConfig} instance.
     * @param isExtendedSendMode
     *            {@code boolean} flag indicating whether the service is
     *            operating in extended send mode.
     * @throws Exception
     */
    void sendKerberosToken(MessageContext msgContext, KerberosConfig config,
            boolean isExtendedSendMode) throws Exception;

}

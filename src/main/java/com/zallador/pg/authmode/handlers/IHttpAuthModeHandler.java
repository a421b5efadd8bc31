package com.zallador.pg.authmode.handlers;

import org.apache.synapse.MessageContext;

/**
 * Every mode defaults to a no-op. An implementation overrides only the modes it supports, and
 * calling any other mode silently does nothing.
 */
public interface IHttpAuthModeHandler {

    /**
     * Pass on the credentials of the incoming request.
     */
    default void handleIncomingMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
    }

    /**
     * Set credentials from the config.
     */
    default void handleNewMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName) throws Exception {
    }

    /**
     * Do nothing and pass the credentials from the request.
     */
    default void handleTransparentMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
    }

    default void handleDelegationMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config, String pwdHandleName) throws Exception {
    }

    default void handleIncomingKerberosMode(MessageContext synCtx, HTTPTransportSecurityOutboundConfig config) throws Exception {
    }
}

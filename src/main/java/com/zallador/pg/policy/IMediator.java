package com.zallador.pg.policy;

import org.apache.synapse.MessageContext;

/**
 * Interface for Custom Message mediators. Return true if mediation is
 * successful.
 *
 */
public interface IMediator {
    /**
     * Invoked once per message.
     * @param messageContext - context of message.
     * @return true if succeeded, else false.
     */
	boolean mediate(MessageContext messageContext);
}

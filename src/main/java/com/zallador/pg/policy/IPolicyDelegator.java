package com.zallador.pg.policy;

import org.apache.synapse.MessageContext;

/**
 * Delegates mediation of a message to bean.
 * <p>Note: Objects of this class are created by factory {@link IPolicyDelegatorFactory}.</p>
 *
 */
public interface IPolicyDelegator {
    /**
     * This method performs mediation of a message received.
     *
     * @param synCtx context of message may be request / response , so take responsibility while
     *         creating mediator.
     * @return true if mediator is succeeded.
     */
    boolean run(MessageContext synCtx);
}

package com.zallador.pg.consumers;

import org.apache.synapse.MessageContext;

/**
 * Interface that collects all the methods needed for defining a consumer match
 * behaviour.
 * <P>
 * The interface defines a method for finding the consumer name based on the
 * details in a synapse context.
 */

public interface IConsumerFinder {
    /**
     * This is the bean name for a finder. ConsumerFinder returns an empty string, never null, when
     * no consumer matches.
     */
    public static final String DEFAULT_NAME = "consumerFinder";
    /**
     * This method looks up the name of a consumer and returns it.
     * 
     * @param synCtx
     *            The synapse message context created while processing a message.
     * 
     * @return string The name of the consumer
     */
    public String findConsumer(MessageContext synCtx);
}

package com.zallador.pg.consumers;

import java.util.Collection;

import org.apache.synapse.MessageContext;

/**
 * Interface to expose the operation needed for consumer matching. It extracts
 * out the operation to id consumers matching this type alone.
 */

public interface IConsumerMatcher {

	/**
	 * This method is the core method that implements the logic for finding a
	 * matching consumer.
	 * 
	 * @param synCtx
	 *            The message context that holds all the required information to
	 *            do this.
	 * @param consumers
	 *            The set of all available consumers
	 * 
	 * @return Consumer name, if found. Else null.
	 */
	public String getMatchingConsumer(MessageContext synCtx,
			Collection<Consumer> consumers);
}

/*
 * The contract for one identification test: it reports whether a consumer matches the given
 * message.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;

import org.apache.synapse.MessageContext;

public interface IChecker {

  public boolean check(Consumer consumer, MessageContext msgCtx);

}

/*
 * Accepts every consumer for any message without looking at either, so this check never rejects a
 * match.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;

import org.apache.synapse.MessageContext;

public class ApiKeyChecker implements IChecker {

  /**
   * Not required to check
   */
  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    return true;
  }

}

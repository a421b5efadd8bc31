/*
 * Accepts every consumer without looking at the message. In EvaluatorIdentifier, OAuth2 token
 * lookup goes through OAuth2TokenConsumerIdentifier instead.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;

import org.apache.synapse.MessageContext;

public class Oauth2TokenChecker implements IChecker {

  /**
   * Not required to check
   */
  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    return true;
  }

}

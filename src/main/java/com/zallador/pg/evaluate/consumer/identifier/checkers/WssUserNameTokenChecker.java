/*
 * Matches a consumer when the name of the WS-Security principal that WSSUtil extracts from the
 * request is among the consumer's tokens.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.Principal;

import org.apache.synapse.MessageContext;

public class WssUserNameTokenChecker implements IChecker {

  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(WssUserNameTokenChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    Principal user = WSSUtil.getRequestWSSUser(msgCtx);
    // The comparison is the token list's contains, so the principal name must equal a stored token
    // exactly, including letter case.
    if (consumer.getTokens().contains(user.getName())) {
      result = true;
    }
    
    // The trace records the principal's name as the token, next to the match result and the
    // message's correlation ID.
    if (logger.isTraceEnabled()) {
      logger.trace("0070.0146", new Object[] 
                    { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                      MediatorNames.EVALUATE_WSS_HOST.getName(),
                      "Token", user.getName(),
                      result });
    }
    return result;
  }

}

/*
 * Matches a consumer when the HTTP Basic user name that HttpUtils reads from the message is one of
 * the consumer's tokens.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.HttpUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class HttpTokenChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(HttpTokenChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    
    String uname = HttpUtils.getHttpUser(msgCtx);
    // Membership follows the token list's contains, which compares strings with equals, so a user
    // name that differs only in letter case does not match.
    if (consumer.getTokens().contains(uname)) {
      result = true;
    }
    
    // To get the correlation ID, the trace path takes the Axis2 context out of the Synapse context
    // by casting, so tracing here needs an Axis2MessageContext.
    if (logger.isTraceEnabled()) {
      org.apache.axis2.context.MessageContext mc = 
        ((Axis2MessageContext)msgCtx).getAxis2MessageContext();
      logger.trace("0070.0146", new Object[] 
                    { pgUgen.getCorrelationIDFromMsgCntx(mc), 
                      MediatorNames.EVALUATE_HTTP_BASIC.getName(),
                      "HttpToken", uname, 
                      result });
    }
    
    return result;
  }

}

/*
 * Matches a consumer when either the Kerberos principal that WSSUtil finds on the request or the
 * ISUserName property of the message context names one of the consumer's tokens. The two sources
 * are checked independently, and either one can set the match.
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

public class KerberosAuthChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(KerberosAuthChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    // A null principal just skips this source, leaving the ISUserName property as the only way to
    // match.
    Principal user = WSSUtil.getRequestKerberosUser(msgCtx);
    if (user != null && consumer.getTokens().contains(user.getName())) {
      result = true;
    }
    
    //Check for the user name set as message context property
    String isUserName = (String)msgCtx.getProperty("ISUserName");
    if (isUserName != null && consumer.getTokens().contains(isUserName)) {
      result = true;
    }
    
    // The trace shows only the Kerberos principal's name, so a match made through the ISUserName
    // property appears with a null or different token.
    if (logger.isTraceEnabled()) {
      logger.trace("0070.0146", new Object[] 
                    { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                      MediatorNames.EVALUATE_WSS_HOST.getName(),
                      "Token", user != null ? user.getName() : null,
                      result });
    }
    return result;
    
  }

}

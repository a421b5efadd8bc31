/*
 * Matches a consumer when the caller's remote address, read from the message context, corresponds
 * to one of the host names in the consumer's tokens, as decided by InetAddrUtil.isHostNameAddress.
 * Tokens are tried in list order, and the first matching host stops the loop and is kept for the
 * trace.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.net.UnknownHostException;
import java.util.List;

import org.apache.synapse.MessageContext;

public class HostNameChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(HostNameChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    
    // Stays empty when no token matches, so the trace then shows an empty host name beside a false
    // result.
    String inHostname = "";
    
    String remoteAddr = InetAddrUtil.getRemoteAddress(msgCtx);
    
    List<String> tokens = consumer.getTokens();
    for(String host:tokens) {
        try {
            boolean isMatch = InetAddrUtil.isHostNameAddress(host, remoteAddr);
            if(isMatch) {
                result = true;
                inHostname = host;
                break;
            }
                
        } catch (UnknownHostException e) {
            // A host name that cannot be resolved costs only that token: it is traced and the loop
            // goes on, so one bad entry does not stop later tokens from matching.
            if (logger.isTraceEnabled()) {
                logger.trace("0070.0147", new Object[] 
                             { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), host }, e);
            }
            
            //do not return false in case of an UnknownHostException
        }
        
    }
    if (logger.isTraceEnabled()) {
        logger.trace("0070.0146", new Object[] 
                      { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                        MediatorNames.EVALUATE_HOSTNAME.getName(),
                        "Hostname", inHostname,
                        result });
    }
    
    return result;
  }

}

/*
 * Matches a consumer when the caller's remote address falls into any of the consumer's IP ranges.
 * Each range is tested both against a numeric IPv4 value and against the address text for IPv6.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Collection;

import org.apache.synapse.MessageContext;

public class IPRangeChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(IPRangeChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    String clientIP = InetAddrUtil.getRemoteAddress(msgCtx);
    // The address is turned into a long once and reused for every range's IPv4 test, while
    // testIPv6 receives the original text.
    long clientIPlong = InetAddrUtil.ipToLong(clientIP);
    
    Collection<IPRange> ranges = consumer.getIPRanges();
    // The loop does not stop at the first hit, and a later miss never resets result, so the
    // outcome is true when any range matches. An empty range collection gives false.
    for(IPRange range:ranges) {
        boolean isMatch = range.test(clientIPlong);
        boolean isIPv6Match = range.testIPv6(clientIP);
        if(isMatch || isIPv6Match) {
            result = true;
        }
    }
    
    if (logger.isTraceEnabled()) {
        logger.trace("0070.0146", new Object[] 
                      { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                        MediatorNames.EVALUATE_IP_ADDRESS.getName(),
                        "clientIP Address ", clientIP,
                        result });
    }
    
    return result;
  }

}

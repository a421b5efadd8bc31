/*
 * Matches a consumer when the certificate that WSSUtil takes from the incoming request equals, by
 * WSSUtil.compareCerts, the X509 certificate stored on the consumer. If either side has no
 * certificate, the result is no match.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.cert.X509Certificate;

import org.apache.synapse.MessageContext;

public class CertificateChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(CertificateChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();
  
  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
  
  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;

    X509Certificate consumerCert = consumer.getConsumerCert();
    X509Certificate incomingCert = WSSUtil.getRequestCert(msgCtx);

    // With either certificate absent, no comparison is made and the result stays false, so a
    // consumer without a stored certificate never matches here.
    if (incomingCert == null || consumerCert == null) {
      //result stays false
    } else {
      result = WSSUtil.compareCerts(consumerCert, incomingCert);
    }
    // The correlation ID lookup and the argument array are built only when tracing is on, and the
    // trace records the consumer name and the outcome.
    if (logger.isTraceEnabled()) {
      logger.trace("0070.0146", new Object[] 
                    { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                      MediatorNames.EVALUATE_CERT.getName(),
                      "Consumer Name", consumer.getName(),
                      result });
    }
    
    return result;
  }

}

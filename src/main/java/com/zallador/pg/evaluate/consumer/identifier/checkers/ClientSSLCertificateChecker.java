/*
 * Matches a consumer against the certificates presented at the SSL transport layer rather than
 * inside the message. It gets the sslTransport bean from ConfigUtil, asks it for the transport
 * certificates and compares each one with the consumer's stored certificate. The first equal
 * certificate ends the scan with a match. No certificates, no stored certificate, or an exception
 * while fetching them gives false.
 */
package com.zallador.pg.evaluate.consumer.identifier.checkers;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ISSLTransport;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.MediatorNames;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.cert.X509Certificate;

import org.apache.synapse.MessageContext;

public class ClientSSLCertificateChecker implements IChecker {
  private static final PGLoggingResources LOG_RES = 
    new PGLoggingResources(ClientSSLCertificateChecker.class,
                           PGLoggingResources.LoggingFacility.MEDIATORS);
  private static WmJournalLogger logger = LOG_RES.logger();

  private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

  @Override
  public boolean check(Consumer consumer, MessageContext msgCtx) {
    boolean result = false;
    X509Certificate consumerCert = consumer.getConsumerCert();
    
    ISSLTransport sslTransport = 
    (ISSLTransport)ConfigUtil.getInstance().getBean("sslTransport");
    X509Certificate[] certificatesFromTransportLayer = null;
    
    // An exception while reading the transport certificates is logged and leaves the array null,
    // which the null test below turns into no match instead of a thrown error.
    try {
      certificatesFromTransportLayer = sslTransport.getTransportCertificates();
    } catch (Exception e) {
      logger.error("0201.0053", e.getMessage());
    }

    if (certificatesFromTransportLayer == null || consumerCert == null) {
      //result stays false
    } else {
      //at this point, we have certificate(s) from transport layer.
      //will compare each until positive result is encountered.
      for (X509Certificate cert : certificatesFromTransportLayer) {
        // Null entries are not compared. Because the loop breaks as soon as result is true, result
        // is still false when a null entry is reached, so skipping it cannot lose a match.
        if (cert != null) {
          result = WSSUtil.compareCerts(consumer.getConsumerCert(), cert);
        }
        if (result) {
          break;
        }
      }
    }
    
    if (logger.isTraceEnabled()) {
      logger.trace("0070.0146", new Object[] 
                    { pgUgen.getCorrelationIDFromMsgCntx(msgCtx), 
                      MediatorNames.EVALUATE_CLIENT_CERT.getName(),
                      "consumer name", consumer.getName(),
                      result });
    }
    
    return result;

  }
}

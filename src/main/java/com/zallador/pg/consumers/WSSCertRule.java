package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.apache.synapse.MessageContext;

public class WSSCertRule {

	final PGLoggingResources LOG_RES = new PGLoggingResources(WSSCertRule.class, PGLoggingResources.LoggingFacility.CORE);
	WmJournalLogger logger = LOG_RES.logger();
	/**
	 * <p>Looks through all registered <b>consumers</b> to attempt to find a match for the incoming MessageContext
	 * and its associated cert. The first matching consumer is returned.</p>
	 * @param msgCtx The incoming message context to be SSL match
	 * @param consumers All the known consumers for this hub
	 * @return The consumer name if identified - or an empty string if no match is found
	 */
	public String getConsumerFromCert(MessageContext msgCtx, Collection<Consumer> consumers) {
		// Returns the first consumer in iteration order whose certificate matches, or "" if none
		// matches; it never returns null. The request certificate is read only for consumers that
		// have a certificate.
		X509Certificate incomingCert = null;
		
		for(Consumer c : consumers) {
			X509Certificate consumerCert = c.getConsumerCert();
			if(consumerCert != null) {
				incomingCert = WSSUtil.getRequestCert(msgCtx);
				//If incoming request has cert then compare it with consumer cert
				if(incomingCert != null) {
					if(WSSUtil.compareCerts(consumerCert, incomingCert)) {
						return c.getName();
					}
				}
			}
		}
		return "";
	}
	/**
	 * <p>Looks through all registered <b>consumers</b> to attempt to find a match for the certificates
	 * obtained from the SSL transport. The first matching consumer is returned.</p>
	 * @param msgCtx The incoming message context to be SSL match
	 * @param consumers All the known consumers for this hub
	 * @return The consumer name if identified - or an empty string if no match is found
	 */
	public String getConsumerForTransportCertificate(MessageContext msgCtx, Collection<Consumer> consumers) {

		// If reading the transport certificates throws, the error is logged and the result is
		// treated as having no certificates, so "" is returned.
		ISSLTransport sslTransport = (ISSLTransport)ConfigUtil.getInstance().getBean("sslTransport");
		X509Certificate[] certificatesFromTransportLayer = null;
		try {
			certificatesFromTransportLayer = sslTransport.getTransportCertificates();
		} catch (Exception e) {
			logger.error("0201.0053", e.getMessage());
		}
		//If unable to get cert from transport layer return 
		if(certificatesFromTransportLayer == null) {
			logger.error("0201.0049");
			return "";
		}
		
		for(Consumer c : consumers) {
			//If the consumer has a cert then compare it with the transport certs
			if(c.consumerCert != null) {
				boolean result = false;
				// Null entries in the chain are skipped. The search stops at the first certificate
				// that matches this consumer.
				for (X509Certificate cert : certificatesFromTransportLayer) {
					if(cert != null) {
						result = WSSUtil.compareCerts(c.consumerCert, cert);
					}
					if(result) break;
				}
				if(result) {
					return c.getName();
				}
			}
		}
		
		return "";
	}	
}

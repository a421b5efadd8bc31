/*
 * Passes a request when the SSL transport reports at least one client certificate; the parameter,
 * message context and authorize flag are not consulted.
 */
package com.zallador.pg.evaluate;

import com.zallador.pg.consumers.ISSLTransport;
import com.zallador.pg.evaluate.validators.IValidator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.security.cert.X509Certificate;

import org.apache.synapse.MessageContext;

public class ClientSSLCertificateValidator  implements IValidator{
	WmJournalLogger logger = LOG_RES.logger();
	@Override
	public boolean validate(Parameter parameterToBeValidated,MessageContext ctx, boolean authorize) {
		boolean result = false;
		ISSLTransport sslTransport = (ISSLTransport) ConfigUtil.getInstance().getBean("sslTransport");
		X509Certificate[] certificateFromTransportLayer = null;
		// A failure to read the certificates is logged and treated like having none, so the result
		// stays false.
		try {
			certificateFromTransportLayer = sslTransport.getTransportCertificates();
		} catch (Exception e) {
			logger.error( "0201.0053",e.getMessage());
			
		}
		
		// Null and empty arrays both fail, but only null is logged.
		if (certificateFromTransportLayer == null) {
			logger.error( "0201.0049");
		} else {
			// as CertificateBasedValidator for the WS-Security certificate: the parameter names no certificate, the
			// consumer's is compared by ClientSSLCertificateChecker when the consumer is identified
			result = certificateFromTransportLayer.length > 0;
		}
		return result;
	}

}

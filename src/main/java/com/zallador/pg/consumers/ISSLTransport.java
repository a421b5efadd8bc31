package com.zallador.pg.consumers;

import java.security.cert.X509Certificate;

/**
 * This interface specifies the API via which the transport certificates 
 * for a SOAP or REST API consumer are obtained.
 */
public interface ISSLTransport {
	
	/**
	 * Obtains the X.509 certificate chain associated with this request.
	 * @return certs an array of X.509 certificates
	 * @throws Exception if the operation fails
	 */
	X509Certificate[] getTransportCertificates() throws Exception;
}

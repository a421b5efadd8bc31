/*
 * Parses a byte array holding one or more encoded certificates with the JDK's X.509
 * CertificateFactory and returns the first X.509 certificate in it.
 */
package com.zallador.pg.consumers.utils;

import com.zallador.pg.logging.PGLoggingResources;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertUtil {

	public static final String X509_CERT_TYPE = "X.509";
	
	public static final PGLoggingResources LOG_RES = new PGLoggingResources(
																PGLoggingResources.LoggingFacility.CORE);

		
	public static X509Certificate generateCertificate(byte[] hdrBinaryValues) throws CertificateException, IOException {
		X509Certificate x509cert = null;
		if(hdrBinaryValues != null && hdrBinaryValues.length > 0) {
			InputStream bais = new ByteArrayInputStream(hdrBinaryValues);
			// read SSL certificate
			CertificateFactory certFac = CertificateFactory.getInstance(X509_CERT_TYPE);
			if(certFac != null) {
				// Every certificate in the buffer is parsed, so bad trailing data still raises
				// CertificateException, but only the first X.509 one is kept; the result is null
				// if none is X.509.
				while (bais.available() > 0) {
					Certificate cert = certFac.generateCertificate(bais);
					if(x509cert == null && cert instanceof X509Certificate) {
						x509cert = (X509Certificate) cert;
					}
				}
			}
		} else {
			// Null or empty input is rejected rather than returning null.
			throw new IllegalArgumentException(LOG_RES.newMessage("0010.0202").getMessage());
		}
		return x509cert;
	}
	
}

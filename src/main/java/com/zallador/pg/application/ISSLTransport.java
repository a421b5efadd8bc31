/*
 * Contract for reading the X.509 certificates attached to a message's transport; the lookup may
 * throw any exception.
 */
package com.zallador.pg.application;

import com.zallador.pg.context.GatewayMessageContext;

import java.security.cert.X509Certificate;

public interface ISSLTransport {
    
    public static final String BEAN_NAME = "sslTransport";
    
    /**
     * Retrieve the transport certificates.
     */
    public X509Certificate[] getTransportCertificates(GatewayMessageContext ctx) throws Exception;

}

/*
 * Contract for getting a transport's X509 certificate array; getting it may throw.
 */
package com.zallador.pg.application;

import java.security.cert.X509Certificate;

public interface ISSLTransport {

    X509Certificate[] getTransportCertificates() throws Exception;
}

/*
 * Supplies a new client for each request. For HTTPS it builds an SSL context that accepts every
 * server certificate chain and turns off host name checks; any other scheme gets the library's
 * default client.
 */
package com.zallador.apigateway.core.security.http;

import java.net.URI;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

public class AcceptAllCertificatesHttpClient extends AbstractHttpClient {

    @Override
    protected CloseableHttpClient getClient(URI url) throws Exception {
        if (isHttps(url)) {
            // Passing a null truststore together with this strategy makes every chain the server
            // presents count as trusted.
            SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, new TrustAllCertificates()).build();
            CloseableHttpClient client =
                    HttpClients.custom().setSSLContext(sslContext).setSSLHostnameVerifier(new NoopHostnameVerifier()).build();
            return client;
        }
         else {
            return HttpClients.createDefault();
        }
    }

    /**
     * Returns true for any chain and any auth type.
     */
    private class TrustAllCertificates implements TrustStrategy {
        public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            return true;
        }
    }

}

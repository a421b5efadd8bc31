/*
 * Hands out HTTP clients backed by two process-wide pooled connection managers, one for plain HTTP
 * and one for HTTPS. The builder and pool for each scheme are created lazily on first use under a
 * class-level lock, then reused for every later client across all instances. Because each pool is
 * marked shared, closing a client after a request leaves the pool and its connections alive.
 * Subclasses may override the truststore and the per-route connection count, but these are read
 * only when a pool is first created.
 */
package com.zallador.apigateway.core.security.http;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.TrustStrategy;

public class PoolingHttpClient extends AbstractHttpClient {

    private static HttpClientBuilder      staticHttpClientBuilder                = null;
    private static PoolingHttpClientConnectionManager staticHttpPoolingClientConnectionManager        = null;

    private static HttpClientBuilder      staticHttpsClientBuilder               = null;
    private static PoolingHttpClientConnectionManager staticHttpsPoolingClientConnectionManager = null;
    private static final int MAX_CONNECTIONS = 20;

    /**
     * Null here leaves the SSL context on the JVM's default trust material.
     */
    protected KeyStore getTruststore() {
        return null;
    }

    protected int getParallelConnectionCount() {
        return MAX_CONNECTIONS;
    }

    @Override
    protected CloseableHttpClient getClient(URI url) throws Exception {
        CloseableHttpClient httpClient = null;
        try {
            if (isHttps(url)) {
                synchronized (PoolingHttpClient.class) {
                    if (staticHttpsClientBuilder == null) {
                        staticHttpsClientBuilder = obtainHttpsBuilder();
                    }
                    // Each call builds a new client, but every such client shares the one static
                    // HTTPS pool.
                    httpClient = staticHttpsClientBuilder.build();
                }
            } else {
                synchronized (PoolingHttpClient.class) {
                    if (staticHttpClientBuilder == null) {
                        staticHttpClientBuilder = obtainHttpBuilder();
                    }
                }
                httpClient = staticHttpClientBuilder.build();
            }
            return httpClient;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * obtain a builder sharing a pooled connection manager for plain HTTP
     */
    private HttpClientBuilder obtainHttpBuilder() {
        staticHttpPoolingClientConnectionManager = getPoolingHttpClientConnectionManager(null);
        HttpClientBuilder builder = HttpClients.custom().setConnectionManager(staticHttpPoolingClientConnectionManager).setConnectionManagerShared(true)
                .setConnectionReuseStrategy(new DefaultConnectionReuseStrategy());
        return builder;
    }

    /**
     * obtain a builder sharing a pooled connection manager for HTTPS,
     * trusting the truststore
     *
     * @throws GeneralSecurityException inv. SSL context
     * @throws IOException              io exception
     */
    private HttpClientBuilder obtainHttpsBuilder() throws GeneralSecurityException, IOException {
        // A null TrustStrategy leaves trust to the truststore alone; host names are checked by the
        // default verifier on the socket factory.
        SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(getTruststore(), (TrustStrategy) null).build();
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // Only "https" is registered, so this pool serves HTTPS routes only; plain HTTP uses the
        // other pool.
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create().register("https", sslsf).build();

        // pooling connection manager
        staticHttpsPoolingClientConnectionManager = getPoolingHttpClientConnectionManager(socketFactoryRegistry);
        HttpClientBuilder builder = HttpClients.custom().setSSLContext(sslContext).setConnectionManager(staticHttpsPoolingClientConnectionManager)
                .setConnectionManagerShared(true).setConnectionReuseStrategy(new DefaultConnectionReuseStrategy());
        return builder;
    }

    private PoolingHttpClientConnectionManager getPoolingHttpClientConnectionManager(Registry<ConnectionSocketFactory> socketFactoryRegistry) {
        PoolingHttpClientConnectionManager pool = (socketFactoryRegistry == null) ?
                new PoolingHttpClientConnectionManager() : new PoolingHttpClientConnectionManager(socketFactoryRegistry);

        int parallelConnections = getParallelConnectionCount();
        pool.setDefaultMaxPerRoute(parallelConnections);
        // The total limit is twice the per-route limit; with the default of 20, each host gets at
        // most 20 concurrent connections and the pool 40 in all.
        pool.setMaxTotal(parallelConnections * 2);
        return pool;
    }

}

package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.log4j.Level;

/**
 * Base test class.
 * <p>
 * Extend this class for tests directly related to the STS client. Sets the logging level and creates a
 * test STS client config for a Picketlink STS server.
 */
public abstract class BaseStsHelper {
    /**logger */
    private static final WmJournalLogger logger = new PGLoggingResources(
            PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

    /**
     * Raises this CORE_RUNTIME logger to TRACE so the trace-level messages are written during
     * tests.
     */
    public void setup() throws Exception {
        logger.setLevel(Level.TRACE);
    }


    /**
     * Returns the builder rather than a built config, so a test can override fields before
     * build(). With signing and encryption off and no policy or username token set, no STS policy
     * is applied.
     */
    protected DefaultSTSClientConfig.Builder getTestConfigBuilder() {
        DefaultSTSClientConfig.Builder builder = new DefaultSTSClientConfig.Builder();
        builder.name("Ábcd")
                .endpoint("http://localhost:9090/picketlink-sts/PicketLinkSTS")
                .tokenType(ISTSClientConfig.TokenType.SAML_20)
                .signRequest(false).encryptRequest(false)
                .trustVersion(ISTSClientConfig.WSTrustVersion.VERSION_05_12)
        ;
        return builder;
    }

}

/*
 * Holds the outbound transport security settings an auth mode handler reads: a Kerberos
 * configuration, credentials and an OAuth2 token. The values are set once at construction and
 * exposed through getters only. They can be given directly to the constructor or collected through
 * the nested Builder, whose build() passes them to the constructor. HttpBasicAuthModeHandler reads
 * the credentials from it.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.apigateway.api.model.alias.Credentials;

import org.apache.rampart.policy.model.KerberosConfig;

public class HTTPTransportSecurityOutboundConfig {

    private final KerberosConfig kerberosConfig;
    private final Credentials credentials;
    private final String oauth2Token;

    public HTTPTransportSecurityOutboundConfig(KerberosConfig kerberosConfig, Credentials credentials,
            String oauth2Token) {
        this.kerberosConfig = kerberosConfig;
        this.credentials = credentials;
        this.oauth2Token = oauth2Token;
    }

    public String getOauth2Token() {
        return oauth2Token;
    }

    public KerberosConfig getKerberosConfig() {
        return kerberosConfig;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Every builder field starts as null. A with-method that is never called leaves the matching
     * getter returning null, and calling one twice keeps the last value. Each method returns the
     * builder so calls can be chained before build().
     */
    public static class Builder {
        private KerberosConfig kerberosConfig;
        private Credentials credentials;
        private String oauth2Token;

        public Builder withKerberosConfig(KerberosConfig kerberosConfig) {
            this.kerberosConfig = kerberosConfig;
            return this;
        }

        public Builder withCredentials(Credentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder withOauth2token(String oauth2Token) {
            this.oauth2Token = oauth2Token;
            return this;
        }

        public HTTPTransportSecurityOutboundConfig build() {
            return new HTTPTransportSecurityOutboundConfig(kerberosConfig, credentials, oauth2Token);
        }

    }

}

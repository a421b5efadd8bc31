/*
 * Holds the settings for one STS client: endpoint, signing and encryption flags and aliases, token
 * type, WS-Trust version, lifetime, HTTP authentication and an optional policy, annotated so JAXB
 * can read and write it as an STSConfig element. Instances come either from JAXB or from the
 * nested Builder, because the constructor is private. DefaultSTSClient reads these getters on each
 * request, treating a null token type as SAML 2.0 and a null trust version as version 2.
 */
package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.UsernameTokenConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.neethi.Policy;

/**
 * Default ISTSClientConfig implementation. Built via the nested {@link Builder}.
 */
@XmlRootElement(name = "STSConfig", namespace = "http://com.zallador.mediator.security.saml.sts")
public class DefaultSTSClientConfig implements ISTSClientConfig {

    @XmlElement
    String name;

    @XmlElement
    String endpoint;

    /**
     * Together with isEncReq and utConfig, a true value makes DefaultSTSClient build a default
     * policy when stsPolicy is null; with all three unset and no stsPolicy, no Rampart
     * configuration is applied.
     */
    @XmlElement
    boolean isSignReq;

    @XmlElement
    boolean isEncReq;

    @XmlElement
    String ksHandle;

    @XmlElement
    String signAlias;

    @XmlElement
    String encAlias;

    @XmlElement(name = "username-token")
    UsernameTokenConfig utConfig;

    @XmlElement
    TokenType tokenType;

    @XmlElement
    WSTrustVersion wstVersion;

    /**
     * Lifetime used when neither the XML nor the Builder sets one; DefaultSTSClient passes it
     * unchanged to the STS client's TTL.
     */
    @XmlElement
    int ttl = 300;

    @XmlElement
    String pwCbClass;

    @XmlElement(name = "authentication")
    HttpAuthenticator httpAuth;

    /**
     * PolicyXmlAdapter converts between the stspolicy XML and a neethi Policy; when this is
     * non-null, DefaultSTSClient uses it instead of building a default policy.
     */
    @XmlJavaTypeAdapter(PolicyXmlAdapter.class)
    @XmlElement(name = "stspolicy")
    Policy stsPolicy;

    Properties properties;

    /**
     * The static Builder class below is for convenience, for example, for tests. Not part of the contract.
     * Also, normally, we don't want to create a Configuration directly and independently via a builder,
     * rather via the interface ISTSClientConfigManager.
     * <p/>
     * Note: properties is not pre-initialized; it stays null if no properties are set.
     */
    public static class Builder {
        /**
         * Every setter writes into this one instance, so build() returns the same object each time
         * and setter calls made after build() still change a config already handed out.
         */
        DefaultSTSClientConfig config = new DefaultSTSClientConfig();

        public Builder name(String stsName) {
            config.name = stsName;
            return this;
        }

        public Builder endpoint(String epr) {
            config.endpoint = epr;
            return this;
        }

        public Builder signRequest(boolean doSign) {
            config.isSignReq = doSign;
            return this;
        }

        public Builder encryptRequest(boolean doEnc) {
            config.isEncReq = doEnc;
            return this;
        }

        public Builder keyStoreHandle(String ksalias) {
            config.ksHandle = ksalias;
            return this;
        }

        public Builder userNameTokenConfig(UsernameTokenConfig utConfig) {
            config.utConfig = utConfig;
            return this;
        }

        public Builder signAlias(String signalias) {
            config.signAlias = signalias;
            return this;
        }

        public Builder encryptAlias(String encalias) {
            config.encAlias = encalias;
            return this;
        }

        public Builder pwCallbackClass(String claz) {
            config.pwCbClass = claz;
            return this;
        }

        public Builder tokenType(TokenType token) {
            config.tokenType = token;
            return this;
        }


        public Builder trustVersion(WSTrustVersion ver) {
            config.wstVersion = ver;
            return this;
        }

        public Builder ttl(int time) {
            config.ttl = time;
            return this;
        }

        public Builder httpAuth(HttpAuthenticator auth) {
            config.httpAuth = auth;
            return this;
        }

        public Builder stsPolicy(Policy policy) {
            config.stsPolicy = policy;
            return this;
        }

        public Builder properties(Properties props) {
            config.properties = props;
            return this;
        }

        public DefaultSTSClientConfig build() {
            return config;
        }
    }

    /**
     * Private, so code outside the class goes through the Builder, while JAXB can still create
     * instances reflectively.
     */
    private DefaultSTSClientConfig() {

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean isSignRequest() {
        return isSignReq;
    }

    @Override
    public boolean isEncryptRequest() {
        return isEncReq;
    }

    @Override
    public String getKeyStoreHandle() {
        return ksHandle;
    }

    @Override
    public UsernameTokenConfig getUsernameTokenConfig() {
        return utConfig;
    }

    @Override
    public String getSigningAlias() {
        return signAlias;
    }

    @Override
    public String getEncryptionAlias() {
        return encAlias;
    }



    @Override
    public String getPasswordCallbackClass() {
        return pwCbClass;
    }

    @Override
    public int getTimeToLive() {
        return ttl;
    }

    @Override
    public TokenType getTokenType() {
        return tokenType;
    }

    @Override
    public WSTrustVersion getTrustVersion() {
        return wstVersion;
    }

    @Override
    public HttpTransportProperties.Authenticator getAuthenticator() {
        // A new Axis2 authenticator is built from httpAuth on every call and restricted to the
        // Basic scheme; with no httpAuth the result is null and DefaultSTSClient sets no
        // authentication option.
        HttpTransportProperties.Authenticator authenticator = null;
        if (httpAuth != null) {
            authenticator = httpAuth.buildAxis2HttpAuthenticator();
            List<String> authSchemes = new ArrayList<String>();
            authSchemes.add("Basic");
            authenticator.setAuthSchemes(authSchemes);
        }
        return authenticator;

    }


    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public Policy getSTSPolicy() {
        return stsPolicy;
    }

}

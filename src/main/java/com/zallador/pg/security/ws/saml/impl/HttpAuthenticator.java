package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.utils.PassManHelper;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * Bundle of authentication credentials (username and password). This class can also build an
 * Apache Axis2 Authenticator.
 * <p>For security reason, the password is not stored as clear text, but as an altas handle on
 * the password.
 * </p>
 */
@XmlType(propOrder = { "username", "pwdHandle" , "isPremptiveAuth"})
@XmlAccessorType(XmlAccessType.FIELD)
public class HttpAuthenticator {
    // Prefix handle to preset password.
    public static final String PWD_HANDLE_PREFIX = "sts.http.pwd.handle.";

    //****** JAXB Ready **********//
    @XmlElement
    String username;
    // Only the handle is persisted. The clear-text password never reaches the XML.
    @XmlElement
    String pwdHandle;
    @XmlElement
    boolean isPremptiveAuth = true;

    // Needed by JAXB to create instances while unmarshalling.
    private HttpAuthenticator() {
    }

    /**
     * Constructor with all credentials.
     *<p>For security reason, the password is stored not as clear text, but as an altas handle on
     * the password.
     *</p>
     * @param username
     * @param password
     * @param premptiveAuth whether preemptive authentication is used.
     */
    public HttpAuthenticator(String username, String password, boolean premptiveAuth) {
        this.username = username;
        // The handle depends only on the username, so "user1" becomes "sts.http.pwd.handle.user1".
        // Two authenticators with the same username share one stored password, and the last one
        // constructed wins.
        pwdHandle = PWD_HANDLE_PREFIX + username;
        PassManHelper.storePassword(password, pwdHandle );
        this.isPremptiveAuth = premptiveAuth;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        // Looked up on every call, so a password changed in the store is picked up without
        // rebuilding this object.
        return PassManHelper.getPassword(this.pwdHandle);
    }

    public boolean isPremptiveAuth() {
        return isPremptiveAuth;
    }

    public HttpTransportProperties.Authenticator buildAxis2HttpAuthenticator() {
        // A new instance is created per call. It reads this object's fields each time it is asked,
        // not a snapshot.
        HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator() {
            @Override
            public String getUsername() {
                return HttpAuthenticator.this.username;
            }

            @Override
            public String getPassword() {
                return HttpAuthenticator.this.getPassword();
            }
            
            public boolean getPreemptiveAuthentication(){
                return isPremptiveAuth;
            }
        };//end of authenticator.
        return authenticator;
    }//end of buildAxis2HttpAuthenticator.

	
}//end of HttpAuthenticator.

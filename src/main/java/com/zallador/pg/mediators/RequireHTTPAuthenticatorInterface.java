package com.zallador.pg.mediators;

import com.zallador.pg.utils.UsernamePassword;

import org.apache.synapse.MessageContext;

/**
 * The user authentication interface.
 */
public interface RequireHTTPAuthenticatorInterface
{
    /** The bean name of the authenticator */
    String BEAN_NAME = "requireHTTPAuthenticator";

    /**
     * Will authenticate the user.
     *
     * @param messageContext  message context .
     * @param username        username user name of user to be authenticated
     * @param password        password password of user
     * @param userAndPassword the credentials parsed from the request
     * @return true if the user is authenticated, false otherwise
     */
    boolean isUserAuthenticated(MessageContext messageContext, String username, String password, UsernamePassword userAndPassword);
}

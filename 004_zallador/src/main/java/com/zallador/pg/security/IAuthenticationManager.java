package com.zallador.pg.security;

import org.apache.synapse.MessageContext;

/**
 * User authentication interface
 *
 */
public interface IAuthenticationManager {
    /**
     * the bean name of the IAuthenticationManager in the spring context
     */
    String BEAN_NAME = "authenticationManager";

    /**
     * Indicating if the user is authenticated or not
     *
     * @param ctx message context
     * @param userName the user name
     * @param password the password
     * @return a boolean indicating if the user is authenticated or not
     */
    boolean isUserAuthenticated(MessageContext ctx, String userName, char[] password);

    /**
     * Indicating if the user is authenticated or not
     *
     * @param ctx message context
     * @param userName the user name
     * @param password the password
     * @param domain the user domain
     * @return a boolean indicating if the user is authenticated or not
     */
    boolean isUserAuthenticated(MessageContext ctx, String userName, char[] password, String domain);

    /**
     * Get the signed public certificate for specified user name.
     *
     * @param userName the user name
     * @param password The password
     * @param challenge the challenge string
     * @param domain The user domain
     * @return the signed public certificate for specified user name
     */
    String getCertificate(String userName, String password, String challenge, String domain);

    /**
     * Check for jaas logic enabled
     * @return boolean
     */
    boolean isJaasEnabled();

    /**
     * Is user authenticated default value false
     *
     * @param ctx
     *            message context
     * @param userName
     *            the username
     * @param password
     *            the password
     * @param kerbTicket
     *            the ticket
     * @param servicePrincipalForm
     *            the service principal format.
     * @param servicePrincipal
     *            the service principal
     * @param servicePrincipalPassword
     *            the service principal pwd
     * @return true if user authenticated else false
     */
	default boolean isUserAuthenticated(MessageContext ctx, String userName, String password, byte[] kerbTicket,
			String servicePrincipalForm, String servicePrincipal, String servicePrincipalPassword) {
		// By default this rejects every Kerberos-ticket login, so an implementation that does not
		// override it fails this authentication instead of throwing. Unlike the char[] overloads,
		// the password and service principal password arrive here as Strings.
		return false;
	}
}

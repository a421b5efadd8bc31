package com.zallador.pg.security;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.kerberos.KerberosInfo;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.synapse.MessageContext;

public interface IAuthenticationManager {
    static final WmJournalLogger logger = new PGLoggingResources( PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();
    static final String BEAN_NAME = "authenticationManager";

    public boolean isUserAuthenticated (String userName, char[] password);
    public boolean isUserAuthenticated (String userName , char[] password , String domain);
    /**
     * The default returns false, so an implementation that does not override this overload rejects
     * every message-context login, Kerberos tickets included.
     */
    default public boolean isUserAuthenticated (MessageContext ctx , String userName , String password , byte[] kerbTicket , KerberosInfo kerberosInfo){return false;}

    public boolean isJaasEnabled();

    /**
     * Indicating if the user is authenticated or not. The message context is not needed by the
     * host login, so this hands on to the overload without it.
     *
     * @param ctx message context
     * @param userName the user name
     * @param password the password
     * @return a boolean indicating if the user is authenticated or not
     */
    default boolean isUserAuthenticated(MessageContext ctx, String userName, char[] password) {
        return isUserAuthenticated(userName, password);
    }

    /**
     * Indicating if the user is authenticated or not. The message context is not needed by the
     * host login, so this hands on to the overload without it.
     *
     * @param ctx message context
     * @param userName the user name
     * @param password the password
     * @param domain the user domain
     * @return a boolean indicating if the user is authenticated or not
     */
    default boolean isUserAuthenticated(MessageContext ctx, String userName, char[] password, String domain) {
        return isUserAuthenticated(userName, password, domain);
    }

    /**
     * Is user authenticated with a Kerberos ticket. The service principal, its password and its
     * name form are passed on as the inbound Kerberos info of the overload above, which an
     * implementation that does not override it answers with false.
     *
     * @param ctx message context
     * @param userName the username
     * @param password the password
     * @param kerbTicket the ticket
     * @param servicePrincipalForm the service principal format.
     * @param servicePrincipal the service principal
     * @param servicePrincipalPassword the service principal pwd
     * @return true if user authenticated else false
     */
    default boolean isUserAuthenticated(MessageContext ctx, String userName, String password, byte[] kerbTicket,
            String servicePrincipalForm, String servicePrincipal, String servicePrincipalPassword) {
        return isUserAuthenticated(ctx, userName, password, kerbTicket, KerberosInfo.getInboundInfo(
                KerberosInfo.Mode.TRANSPORT, servicePrincipal, servicePrincipalPassword, servicePrincipalForm));
    }

    /**
     * Is the caller authenticated by the given bearer token (a JWT). The default rejects every
     * token, so an implementation that cannot check tokens fails this authentication instead of
     * throwing.
     *
     * @param ctx message context
     * @param token the incoming bearer token
     * @return true if the token authenticates the caller else false
     */
    default boolean isUserAuthenticated(MessageContext ctx, String token) {
        return false;
    }
}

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

}

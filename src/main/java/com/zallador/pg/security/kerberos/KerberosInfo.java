/*
 * Carries the Kerberos settings for one inbound or outbound authentication as immutable values,
 * and stores or reads a service's transport password in the password manager. The two factories
 * fill the constructor's fields differently. The inbound form puts the principal and its password
 * into the client fields and leaves the service principal null. The outbound form keeps no
 * password. In both cases the jassContext field holds the IS_KERBEROS_INBOUND or
 * IS_KERBEROS_OUTBOUND marker rather than a context name.
 */
package com.zallador.pg.security.kerberos;

import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

@SuppressWarnings("WeakerAccess")
public class KerberosInfo {
    public static final String CLIENT_PRINCIPAL = "clientPrincipal";
    public static final String CLIENT_PASSWORD = "clientPassword";
    public static final String JASS_CONTEXT = "jaasContext";
    public static final String SERVICE_PRINCIPAL_FORM = "servicePrincipalForm";
    public static final String SERVICE_PRINCIPAL = "servicePrincipal";

    public static final String IS_KERBEROS_OUTBOUND = "IS_KERBEROS_OUTBOUND";
    public static final String IS_KERBEROS_INBOUND = "IS_KERBEROS_INBOUND";
    public static final String IS_KERBEROS_INBOUND_FOR_MEDIATOR = "IS_KERBEROS_INBOUND_FOR_MEDIATOR";
    private static final String KERBEROS_CONFIG_PREFIX = "KerberosTransportInbound";
    public static final String USERNAME = "username";

    public enum Mode {TRANSPORT, MESSAGE}

    public final String clientPrincipal;
    public final String clientPassword;
    public final String servicePrincipalForm;
    public final String servicePrincipal;
    public final String jassContext;
    public final Mode mode;
    public final AuthMode authMode;

    public KerberosInfo(Mode mode, String clientPrincipal, String clientPassword, String servicePrincipal, String servicePrincipalForm, String jassContext, AuthMode authMode) {
        this.clientPrincipal = clientPrincipal;
        this.clientPassword = clientPassword;
        this.servicePrincipal = servicePrincipal;
        this.servicePrincipalForm = servicePrincipalForm;
        this.jassContext = jassContext;
        this.mode = mode;
        this.authMode = authMode;
    }

    /**
     * The given principal becomes clientPrincipal and its password becomes clientPassword;
     * servicePrincipal and authMode stay null for inbound use.
     */
    public static KerberosInfo getInboundInfo(Mode mode, String principal, String principalPassword, String principalNameForm) {
        return new KerberosInfo(mode, principal, principalPassword, null, principalNameForm, IS_KERBEROS_INBOUND, null);
    }

    /**
     * clientPassword is left null here, while the service principal, its form and authMode are
     * kept.
     */
    public static KerberosInfo getOutboundInfo(Mode mode, String clientPrincipal, String servicePrincipal, String servicePrincipalForm, AuthMode authMode) {
        return new KerberosInfo(mode, clientPrincipal, null, servicePrincipal, servicePrincipalForm, IS_KERBEROS_OUTBOUND, authMode);
    }

    /**
     * The key joins the prefix, a dash and the service name: for service orders it is
     * KerberosTransportInbound-orders. The password manager bean is looked up again on each call.
     */
    public static void storePassword(String serviceName, String password) throws Exception {
        IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
        passman.storePassword(KERBEROS_CONFIG_PREFIX + '-' + serviceName, password);
    }

    /**
     * Reads back under the same key that storePassword builds, so both calls must be given the
     * same service name.
     */
    public static String retrievePassword(String serviceName) throws Exception {
        IPasswordManager passman = (IPasswordManager) ConfigUtil.getInstance().getBean(IPasswordManager.DEFAULT_NAME);
        return passman.retrievePassword(KERBEROS_CONFIG_PREFIX + '-' + serviceName);
    }

    public String getClientPrincipal() {
        return clientPrincipal;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public String getServicePrincipalForm() {
        return servicePrincipalForm;
    }

    public String getServicePrincipal() {
        return servicePrincipal;
    }

    public String getJassContext() {
        return jassContext;
    }
}

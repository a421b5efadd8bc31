/*
 * Attaches a Kerberos Negotiate token to outbound requests by getting a service ticket and writing
 * it as the Authorization transport header. Incoming mode takes the client user and password from
 * the request's own Authorization header. New and delegation modes look the password up in the
 * password manager. All three then go through setNegotiateHeader, and their failures are logged
 * with the target endpoint and mode rather than rethrown, while the other interface handlers throw
 * UnsupportedOperationException.
 */
package com.zallador.pg.security.kerberos;

import com.zallador.client.kerberos.KerberosSettings;
import com.zallador.client.kerberos.KerberosUtil;
import com.zallador.pg.authmode.handlers.IKerberosAuthModeHandler;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.util.Base64;
import com.wm.util.Values;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.ietf.jgss.GSSCredential;

public class KerberosAuthModeHandler implements IKerberosAuthModeHandler {

    static final PGLoggingResources LOG_RES = new PGLoggingResources(HTTPHeadersMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS);
    static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Replaces a caller-supplied Authorization header with a Kerberos one: the client credentials
     * come from that header, and the service principal and its form come from incomingInfo.
     */
    public void handleIncomingMode(MessageContext synCtx, KerberosInfo incomingInfo) {
        String authHeader = HttpUtils.getAuthorizationHeader(synCtx);
        boolean credentialsPassed = StringUtils.isNotBlank(authHeader);
        // Without an Authorization header there are no credentials to exchange, so the request is
        // left untouched.
        if (!credentialsPassed) {
            return;
        }

        Map<String, String> headers = HttpUtils.getHeaders(synCtx);
        // The caller's Authorization entry is removed from the header map before the ticket is
        // requested; setNegotiateHeader later writes its own value under the same name.
        HttpUtils.removeHeader(headers, "Authorization");

        try {
            String[] userPassword = HttpUtils.getUserAndPassword(authHeader);
            String user = userPassword[0];
            String password = userPassword[1];

            // Built with AuthMode.NEW, so setNegotiateHeader asks for a non-delegatable token.
            KerberosInfo info = new KerberosInfo(KerberosInfo.Mode.TRANSPORT, user, password,
                    incomingInfo.servicePrincipal, incomingInfo.servicePrincipalForm,
                    "IS_KERBEROS_OUTBOUND", AuthMode.NEW);
            setNegotiateHeader(synCtx, password, info);

        } catch (Exception e) {
            // The endpoint is only used in the log message and stays null when the context or its
            // target is missing.
            String endPoint = null;
            if (synCtx != null && synCtx.getTo() != null) {
                endPoint = synCtx.getTo().getAddress();
            }
            logger.error("0070.0041", new Object[]{endPoint, AuthMode.INCOMING, e.getMessage()}, e);
        }
    }

    /**
     * Only the overloads taking a KerberosInfo are supported here.
     */
    public void handleIncomingMode(MessageContext synCtx) {
        throw new UnsupportedOperationException();
    }

    public void handleNewMode(MessageContext synCtx, IPasswordManager passman, String user, String domain) {
        throw new UnsupportedOperationException();
    }

    public void handleAnonymousMode(MessageContext synCtx) {
        throw new UnsupportedOperationException();
    }

    public void handleTransparentMode(MessageContext synCtx) {
        throw new UnsupportedOperationException();
    }

    public void handleNewMode(MessageContext synCtx, IPasswordManager passman, KerberosInfo kerberosInfo) {

        try {
            // Any exception from the password lookup or the ticket request is logged here and not
            // passed on to the caller.
            setNegotiateHeader(synCtx, getPassword(synCtx, passman, kerberosInfo.clientPrincipal), kerberosInfo);
        } catch (Exception e) {
            String endPoint = null;
            if (synCtx != null && synCtx.getTo() != null) {
                endPoint = synCtx.getTo().getAddress();
            }
            logger.error("0070.0041", new Object[]{endPoint, AuthMode.NEW, e.getMessage()}, e);
        }
    }

    /**
     * Requests a Kerberos ticket for the service principal and writes it as "NEGOTIATE <base64
     * ticket>" into the Axis2 transport headers. synCtx must be an Axis2MessageContext and the
     * invoke state must have a current user, because that user's delegated credential is passed to
     * the ticket request along with the principal and password.
     */
    private void setNegotiateHeader(MessageContext synCtx, String password, KerberosInfo kerberosInfo) throws Exception {
        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

        Values kerberos = new Values();

        kerberos.setValue("clientPrincipal", kerberosInfo.clientPrincipal);
        kerberos.setValue("clientPassword", password);
        kerberos.setValue("jaasContext", "IS_KERBEROS_OUTBOUND");
        kerberos.setValue("servicePrincipalForm", kerberosInfo.servicePrincipalForm);
        kerberos.setValue("servicePrincipal", kerberosInfo.servicePrincipal);

        boolean isDelegatableToken = false;

        // Only DELEGATION asks for a delegatable token; every other mode gets a plain one.
        switch (kerberosInfo.authMode) {
            case DELEGATION:
                isDelegatableToken = true;
                break;
            default:
                isDelegatableToken = false;
        }

        User user = InvokeState.getCurrentState().getUser();
        KerberosSettings kerberosSettings = new KerberosSettings();
        kerberosSettings.setPrincipal(kerberosInfo.clientPrincipal);
        kerberosSettings.setPassword(password);
        GSSCredential delegatedCredential = (GSSCredential) user.getProperty("kerberosDelegatedCredential");
        byte[] ticket = KerberosUtil.getKerberosToken(delegatedCredential,
                kerberosInfo.getServicePrincipal(), kerberosInfo.getServicePrincipalForm(), kerberosSettings,
                isDelegatableToken, "IS_KERBEROS_OUTBOUND");

        // When no ticket comes back, the Authorization header is left as it was.
        if (ticket != null) {
            byte[] encoded = Base64.encode(ticket, false);
            StringBuilder sb = new StringBuilder();
            sb.append("NEGOTIATE");
            sb.append(' ');
            sb.append(new String(encoded));
            Map transportHeaders = (Map) mc.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
            transportHeaders.put("Authorization", sb.toString());
        }
    }

    /**
     * Looks the password up first under the alias in the pg.alias.name context property. If there
     * is no alias or the lookup gives null, it tries a key made of a fixed prefix, the service
     * name and the client principal joined with no separator. For example, service Orders and
     * principal svc@REALM give Kerberos_Outbound_Transport_Client_Pass_Orderssvc@REALM. Returns
     * null when neither lookup finds a password.
     */
    private String getPassword(MessageContext synCtx, IPasswordManager passman, String clientPrincipal)
            throws Exception {
        String passwd = null;
        String aliasName = (String) MessageContextUtils.getProperty(synCtx, "pg.alias.name");
        if (aliasName != null) {
            passwd = passman.retrievePassword(aliasName);
        }
        if (passwd == null) {
            String key = "Kerberos_Outbound_Transport_Client_Pass_" + ConsumerUtil.getServiceName(synCtx) +
                    clientPrincipal;
            passwd = passman.retrievePassword(key);
        }
        return passwd;
    }

    /**
     * When kerberosInfo.authMode is DELEGATION, setNegotiateHeader requests a delegatable token.
     */
    public void handleDelegationMode(MessageContext synCtx, IPasswordManager passman, KerberosInfo kerberosInfo) {

        try {
            setNegotiateHeader(synCtx, getPassword(synCtx, passman, kerberosInfo.clientPrincipal), kerberosInfo);
        } catch (Exception e) {
            String endPoint = null;
            if (synCtx != null && synCtx.getTo() != null) {
                endPoint = synCtx.getTo().getAddress();
            }
            logger.error("0070.0041", new Object[]{endPoint, AuthMode.DELEGATION, e.getMessage()}, e);
        }
    }


}

/*
 * Adds a Kerberos token to the outgoing SOAP message, choosing where the client credentials come
 * from by the mode held in the configuration bean. mediate dispatches on that mode to one of four
 * builders. Each builder fills a fresh KerberosConfig with the service principal, its name form, a
 * client principal and a password, wraps it in a KerberosRampartConfig, and hands it to
 * insertKerberosToken, which replaces the Axis2 context's envelope with the one the token builder
 * returns. The bean must be set before mediate or the principal setters run, since all of them
 * dereference it.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.wsstack.security.kerberos.KerberosRampartConfig;
import com.zallador.wsstack.security.kerberos.KerberosTokenBuilder;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.ietf.jgss.GSSCredential;

/**
 * Builds a Kerberos token from the bean's mode and injects it into the outgoing SOAP envelope. Each
 * mode builds its own config and rampartConfig for the call before injecting.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
//This mediator is for outbound Custom Kerberos Tokens in Policies.
public class MessageOutboundKerberosTokenMediator extends AbstractMediator implements IOutboundKerberosMediator {

    // Read by every mode and written through by the principal setters below; none of them checks
    // it for null, so setKerberosConfigBean has to be called first.
    KerberosConfigurationBean kerberosConfigBean = null;

    // NEW and DELEGATION modes put this name in front of a fixed suffix to form the password-store
    // key, e.g. "Orders" gives the key "OrdersKerberos_Outbound_Message_Client_Pass".
    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public KerberosConfigurationBean getKerberosConfigBean() {
        return kerberosConfigBean;
    }

    public void setKerberosConfigBean(KerberosConfigurationBean kerberosConfigBean) {
        this.kerberosConfigBean = kerberosConfigBean;
    }

    final static PGLoggingResources LOG_RES = new PGLoggingResources(MessageOutboundKerberosTokenMediator.class,
            PGLoggingResources.LoggingFacility.MEDIATORS) ;

    static WmJournalLogger logger = LOG_RES.logger();

    // Used only to read the correlation ID from the Axis2 context for log entries.
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    private String serviceName;

    @Override
    public boolean mediate(MessageContext synCtx) {

        // The mode is read before the try block, so a missing bean raises a NullPointerException
        // out of mediate instead of returning false.
        AuthMode mode = kerberosConfigBean.getMode();

        try {

            // With no mode set, no token is added and the message continues with success.
            if(mode == null)
                return true;

            switch (mode) {
                case INCOMING:
                    processIncomingMode(synCtx);
                    return true;
                case NEW:
                    processNewMode(synCtx);
                    return true;
                case ALIAS:
                    processAliasMode(synCtx);
                    return true;
                case DELEGATION:
                    processDelegationMode(synCtx);
                    return true;
                // A mode with no case here falls out of the switch and ends in the final return
                // false.
                default:
                    break;
            }

        } catch (Exception e) {
            // Failures are not logged here: insertKerberosToken logs its own before rethrowing,
            // while the unauthenticated-user exception from INCOMING mode reaches this point
            // unlogged.
            return false;
        }

        return false;
    }

    // Builds the same principal and password settings as NEW mode and adds the delegated
    // GSSCredential that WSSUtil leaves on the Synapse context. If that property is absent, the
    // cast yields null and the config carries no delegated credential.
    private void processDelegationMode(MessageContext synCtx) throws Exception {

        KerberosConfig config = new KerberosConfig();
        KerberosRampartConfig rampartConfig = new KerberosRampartConfig();

        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

        // The JAAS login context name is the same in all four modes; only the principal and
        // password sources differ.
        config.setJaasContext("IS_KERBEROS_OUTBOUND");
        config.setServicePrincipalName(kerberosConfigBean.getServicePrincipalName());
        config.setPrincipalName(kerberosConfigBean.getClientPrincipalName());
        config.setServicePrincipalNameForm(kerberosConfigBean.getServicePrincipalNameForm());
        // The password comes from the bean's password manager under the service-prefixed key.
        config.setPrincipalPassword(
                kerberosConfigBean.getPassman().retrievePassword(serviceName+"Kerberos_Outbound_Message_Client_Pass"));

        //The following method sets the delegated credential from the MessageContext to the Synapse MessageContext after
        //retrieving it from the Axis2MessageContext.
        WSSUtil.getKerberosDelegatedCred(synCtx);

        //Obtain the delegated credential.
        config.setDelegationCredential((GSSCredential) synCtx.getProperty("KerberosDelegatedCredentials"));

        rampartConfig.setKerberosConfig(config);

        // Entry 0070.0165 is logged before injection and 0070.0166 after it, with the same
        // arguments. The second is reached only if injection succeeded, because
        // insertKerberosToken rethrows on failure.
        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0165",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "NEW", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }

        // This is the same Axis2 context held in mc, fetched again from the Synapse context.
        insertKerberosToken(((Axis2MessageContext)synCtx).getAxis2MessageContext(), rampartConfig);

        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0166",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "NEW", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }

    }

    // Uses the caller's own credentials instead of configured ones. It needs a current Integration
    // Server user whose name is not "Default" in any letter case. It then reads a String array
    // from the Axis2 property "Incoming_User_Pass", with the user name at index 0 and the password
    // at index 1. If that property is absent, nothing is injected and the method returns normally,
    // so mediate still reports success.
    private void processIncomingMode(MessageContext synCtx) throws Exception {

        KerberosConfig config = new KerberosConfig();
        KerberosRampartConfig rampartConfig = new KerberosRampartConfig();

        //get user. Dummy user says authentication failed
        User usr = InvokeState.getCurrentState().getUser();

        // Throwing here makes mediate return false, so no token is built for an anonymous caller.
        if (usr == null || usr.getName().equalsIgnoreCase("Default"))
            throw new Exception("UserNot Authenticated");

        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

        //Incoming user name and password, as stored on the Axis2 message context
        Object userPassObj = mc.getProperty("Incoming_User_Pass");

        if(userPassObj != null) {

            // The property must hold a String array; any other type raises a ClassCastException,
            // which mediate turns into false.
            String[] userPass = (String[]) userPassObj;

            // The principal fields are filled only for a non-empty array, but the config is
            // wrapped and passed on to injection either way.
            if (userPass.length > 0) {

                config.setJaasContext("IS_KERBEROS_OUTBOUND");
                config.setServicePrincipalName(kerberosConfigBean.getServicePrincipalName());
                config.setPrincipalName(userPass[0]);
                config.setServicePrincipalNameForm(kerberosConfigBean.getServicePrincipalNameForm());
                config.setPrincipalPassword(userPass[1]);

            }


            rampartConfig.setKerberosConfig(config);
            if (LOG_RES.logger().isDebugEnabled()) {
                String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
                LOG_RES.logger().debug("0070.0165",
                        new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                                sname, userPass[0], "Incoming_User_Pass", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
            }

            insertKerberosToken(mc, rampartConfig);

            if (LOG_RES.logger().isDebugEnabled()) {
                String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
                LOG_RES.logger().debug("0070.0166",
                        new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                                sname, userPass[0], "Incoming_User_Pass", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
            }
        }
    }

    // Shared by all four modes. On failure it logs 0070.0167 with the bean's configured
    // principals, which in INCOMING mode are not the principals that were actually used. It then
    // rethrows so the calling mode stops before its after-injection log.
    private void insertKerberosToken(org.apache.axis2.context.MessageContext mc,RampartConfig rampartConfig) throws Exception
    {
        try {

            SOAPEnvelope env = KerberosTokenBuilder.injectKerberosOverTransportSecurity(mc.getEnvelope(), rampartConfig);
            // The builder returns an envelope, and setting it back makes the message that is sent
            // the one that carries the token.
            mc.setEnvelope(env);

        } catch (Exception exc) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().error("0070.0167",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname, kerberosConfigBean.getClientPrincipalName(), kerberosConfigBean.getServicePrincipalName(),
                            kerberosConfigBean.getServicePrincipalNameForm()});

            throw exc;
        }
    }

    // Uses the configured client principal, with the password stored under the service-prefixed
    // key. No delegated credential is attached.
    private void processNewMode(MessageContext synCtx) throws Exception {

        KerberosConfig config = new KerberosConfig();
        KerberosRampartConfig rampartConfig = new KerberosRampartConfig();

        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

        config.setJaasContext("IS_KERBEROS_OUTBOUND");
        config.setServicePrincipalName(kerberosConfigBean.getServicePrincipalName());
        config.setPrincipalName(kerberosConfigBean.getClientPrincipalName());
        config.setServicePrincipalNameForm(kerberosConfigBean.getServicePrincipalNameForm());
        config.setPrincipalPassword(
                kerberosConfigBean.getPassman().retrievePassword(serviceName+"Kerberos_Outbound_Message_Client_Pass"));

        rampartConfig.setKerberosConfig(config);

        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0165",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "NEW", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }

        insertKerberosToken(((Axis2MessageContext)synCtx).getAxis2MessageContext(), rampartConfig);

        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0166",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "NEW", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }
    }

    // Same as NEW mode except for the password key: the bean's alias name is used as given, with
    // no service-name prefix.
    private void processAliasMode(MessageContext synCtx) throws Exception {

        KerberosConfig config = new KerberosConfig();
        KerberosRampartConfig rampartConfig = new KerberosRampartConfig();

        //The client password is looked up by the configured alias name.

        config.setJaasContext("IS_KERBEROS_OUTBOUND");
        config.setServicePrincipalName(kerberosConfigBean.getServicePrincipalName());
        config.setPrincipalName(kerberosConfigBean.getClientPrincipalName());
        config.setServicePrincipalNameForm(kerberosConfigBean.getServicePrincipalNameForm());
        config.setPrincipalPassword(
                kerberosConfigBean.getPassman().retrievePassword(kerberosConfigBean.getAliasName()));

        rampartConfig.setKerberosConfig(config);

        // Here the Axis2 context is fetched only for the debug log arguments.
        org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();

        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0165",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "ALIAS", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }

        insertKerberosToken(((Axis2MessageContext)synCtx).getAxis2MessageContext(), rampartConfig);

        if(LOG_RES.logger().isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
            LOG_RES.logger().debug("0070.0166",
                    new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
                            sname,kerberosConfigBean.getClientPrincipalName(), "ALIAS", kerberosConfigBean.getServicePrincipalName(), kerberosConfigBean.getServicePrincipalNameForm()});
        }
    }

    // This getter and the setters below all act on the bean directly, so they fail if it has not
    // been set.
    public String getAliasName() {
        return kerberosConfigBean.getAliasName();
    }

    public void setServicePrincipalName(String spn) {
        kerberosConfigBean.setServicePrincipalName(spn);
    }

    public void setServicePrincipalNameForm(String spnForm) {
        kerberosConfigBean.setServicePrincipalNameForm(spnForm);

    }

    public void setClientPrincipalName(String user) {
        kerberosConfigBean.setClientPrincipalName(user);
    }
}

/*
 * Enforces HTTP authentication on a request. If the Authorization header is null or empty, it sets
 * status 401 and throws a policy violation. When authentication is on, it splits the header into
 * three credential parts and checks them with the "authenticationManager" bean from ConfigUtil. A
 * missing manager, a wrong part count or a failed check also yields 401 and a violation. When
 * authentication is off, any non-empty header is accepted. The SKIP_EVENT_PUBLISH property is set
 * to true on the missing-header path and to false once the request passes.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Check whether the HTTP Authorize header is present and the user is authenticated.
 * Return true so that the inseq continues. If not authenticated, then set an error code and throw a policy
 * violation so that the inseq stops.
 *
 */
@SupportedServiceTypes({ServiceType.SOAP,
        ServiceType.REST_IN_SOAP_STACK,
        ServiceType.REST,
        ServiceType.ODATA})
public class RequireHTTPAuthMediator extends NamedAbstractMediator {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(
            RequireHTTPAuthMediator.class, PGLoggingResources.LoggingFacility.MEDIATORS);

    private static final WmJournalLogger logger = LOG_RES.logger();

    // One generator shared by all instances; it is only used to read the correlation id for log
    // entries.
    private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

    // Defaults to true, so an instance built with the no-argument or name constructor performs the
    // full credential check.
    private boolean authenticate = true;

    /**
     * default constructor, allowing for easier configuration.
     */
    public RequireHTTPAuthMediator() {
    }

    /**
     * use this constructor if needed to define individual names
     *
     * @param name The name of the mediator
     */
    public RequireHTTPAuthMediator(String name) {
        super(name);
    }


    public void setAuthenticate(boolean authenticate) {
        this.authenticate = authenticate;
    }

    // Uses the runtime class, so a subclass reports its own class name rather than this one.
    public String getType() {
        return this.getClass().getName();
    }

    @Override
    public boolean mediate(MessageContext synCtx) {

        boolean result = false;
        // The guard means the versioned service name is only looked up when debug logging is on.
        if (logger.isDebugEnabled()) {
            String sname = VersioningUtils.getServiceNameWithVersion(synCtx);
            logger.debug("0070.0144", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), sname, MediatorNames.EVALUATE_HTTP_BASIC.getName()});
        }

        final String sAuth = HttpUtils.getAuthorizationHeader(synCtx);

        // StringUtils.isEmpty treats null and "" alike, so both an absent header and an empty one
        // take this 401 path.
        if (StringUtils.isEmpty(sAuth)) {
            final boolean skipEventPublish = true;
            MessageContextUtils.setProperty(synCtx, "SKIP_EVENT_PUBLISH", skipEventPublish);
            logger.debug("0070.0113", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx)});
            HttpUtils.setErrorCode(synCtx, 401);
            throw getPolicyViolationException(synCtx, this.getClass(), "0070.0010");
        }
        // EventGeneration: Skip Authentication failures
        final boolean skipEventPublish = false;

        // Any non-empty header gets this far. The flag decides whether it is only checked for
        // presence or also verified.
        if (authenticate) {
            IAuthenticationManager authnManager = getAuthnManager();
            if (authnManager != null) {
                // The parsed array is stored on the context before the check, so it is there even
                // when authentication then fails.
                String[] userPassword = HttpUtils.getUserAndPassword(sAuth);
                MessageContextUtils.setProperty(synCtx, "Incoming_User_Pass", userPassword);

                // Only a three-element result is checked: user, password and a third value passed
                // through to the manager. A null result or any other length leaves result false
                // and ends in 401.
                if (userPassword != null && userPassword.length == 3) {
                    result = authnManager.isUserAuthenticated(userPassword[0], userPassword[1].toCharArray(), userPassword[2]);
                }
            }

            if (!result) {
                HttpUtils.setErrorCode(synCtx, 401);
                logger.debug("0070.0114", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx)});
                throw getPolicyViolationException(synCtx, this.getClass(), "0070.0097");
            }
        } else {
            result = true;

            // the Authorization header carries credentials, so it is masked in the log
            logger.debug("0070.0145", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx), "********"});
        }

        // EventGeneration: Skip Authentication failures
        MessageContextUtils.setProperty(synCtx, "SKIP_EVENT_PUBLISH", skipEventPublish);

        return result;
    }


    // Protected, so a subclass can supply a different manager. A null return is treated as a
    // failed authentication.
    protected IAuthenticationManager getAuthnManager() {
        return (IAuthenticationManager) ConfigUtil.getInstance().getBean(
                "authenticationManager");
    }

    // Auto-unboxing means a null argument throws NullPointerException here.
    public RequireHTTPAuthMediator(final Boolean authenticate) {
        this.authenticate = authenticate;
    }
}

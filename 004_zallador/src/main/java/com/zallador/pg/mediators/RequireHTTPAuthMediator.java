package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import org.apache.synapse.MessageContext;

/**
 * This is the mediator for require basic authentication transportSecurity
 * It would take the 'Authorization' HTTP header for the basic authentication
 * This returns true if successfully processed, otherwise a policy violation is thrown.
 *
 */
@SupportedServiceTypes({
    ServiceType.SOAP,
    ServiceType.REST,
    ServiceType.ODATA,
    ServiceType.GRAPHQL
})
public class RequireHTTPAuthMediator extends NamedAbstractMediator
{
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            RequireHTTPAuthMediator.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);
    private static final ILogger logger = LOG_RES.logger();

    /**
     * If authenticate is false, only the user name is set, without authenticating the user.
     */
    private boolean authenticate = true;

    public RequireHTTPAuthMediator()
    {
    }

    public RequireHTTPAuthMediator(final String name)
    {
        super(name);
    }

    // Like the no-argument constructor, this leaves the mediator name unset.
    public RequireHTTPAuthMediator(final Boolean authenticate)
    {
        this.authenticate = authenticate;
    }

    public void setAuthenticate(final boolean authenticate)
    {
        this.authenticate = authenticate;
    }

    @Override
    public String getType()
    {
        return getClass().getName();
    }

    @Override
    public boolean mediate(final MessageContext synCtx)
    {
        // The tracer is closed on every exit, including the policy violations thrown below.
        try (final GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(RequireHTTPAuthMediator.class.getSimpleName()))
        {
            boolean result = false;
            boolean skipEventPublish = false;

            logger.traceString("Processing RequireHTTPAuthMediator.mediate()");
            final String sAuth = RuntimeHttpUtils.getAuthorizationHeader(synCtx);

            // With a missing or empty Authorization header, the response is set to 401 and the
            // event is marked not to be published. The mediator then throws, so it never returns
            // false here.
            if (CollectionUtils.isEmpty(sAuth))
            {
                synCtx.setProperty("pg.enforce.statusCode", 401);
                skipEventPublish = true;
                synCtx.setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
                throw getPolicyViolationException(synCtx, getClass(), "0102.0005");
            }

            // Only the success path at the end writes this value back. A later authentication
            // failure throws without setting SKIP_EVENT_PUBLISH.
            skipEventPublish = false;
            if (authenticate)
            {
                final UsernamePassword userAndPassword = RuntimeHttpUtils.getUserAndPassword(sAuth);
                // throwPolicyViolationException always throws. The dereferences below therefore
                // only run with parsed credentials.
                if (userAndPassword == null)
                {
                    // Failed to authenticate; set the response status code
                    throwPolicyViolationException(synCtx);
                }

                final String userName = userAndPassword.getUserName();
                final String password = userAndPassword.getPassword();

                // Get the configured authenticator bean as instance of RequireHTTPAuthenticatorInterface
                final RequireHTTPAuthenticatorInterface authenticator = getAuthenticator();
                // With no authenticator bean, result stays false and the request is rejected with
                // 401.
                if (authenticator != null)
                {
                    result = authenticator.isUserAuthenticated(synCtx, userName, password, userAndPassword);
                }

                if (!result)
                {
                    // Failed to authenticate; set the response status code
                    throwPolicyViolationException(synCtx);
                }
            }
            else
            {
                // Identification-only mode takes the user name from the header and accepts it
                // without checking the password.
                result = true;
                final String user = RuntimeHttpUtils.getUser(sAuth);
                synCtx.setProperty("is.currentUser", user);
                logger.debug("0102.0004", user);
            }

            synCtx.setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
            return result;
        }
    }

    /**
     * Sets unauthorized status code header response and throws the policy violation exception
     *
     * @param synCtx the message context of the request
     */
    private void throwPolicyViolationException(final MessageContext synCtx)
    {
        // The status code is set before throwing so that the rejection is answered with 401.
        synCtx.setProperty("pg.enforce.statusCode", 401);

        throw getPolicyViolationException(synCtx, getClass(), "0102.0005");
    }

    protected RequireHTTPAuthenticatorInterface getAuthenticator()
    {
        // The bean name matches RequireHTTPAuthenticatorInterface.BEAN_NAME. Subclasses can
        // override this to supply another authenticator.
        return (RequireHTTPAuthenticatorInterface) ConfigProvider.getInstance().getBeanProvider().getBean("requireHTTPAuthenticator");
    }
}

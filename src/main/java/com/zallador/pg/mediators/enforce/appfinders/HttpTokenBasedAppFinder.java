/*
 * Handles applications identified by HTTP Basic credentials in three steps that share state
 * through message-context properties. authenticate parses the Authorization header, checks the
 * user name and password with the requireHTTPAuthenticator bean, and on success stores the
 * header's user as is.currentUser. identify and authorize take the user from the header and fall
 * back to that property, so they only see it if authentication already ran on the same message.
 * identify gathers the applications known for the user and for each of the user's access profiles,
 * then filters and matches them against the API's httpBasicAuth parameter. A single eager instance
 * serves every request, and the finder-selection method also returns it.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.runtime.umc.IUserAclsSearch;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.RequireHTTPAuthenticatorInterface;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public final class HttpTokenBasedAppFinder
    extends UsernameBasedAppFinder
    implements AppFinderFinder
{

    private static final ILoggingResources LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(HttpTokenBasedAppFinder.class,
                ILoggerProvider.LoggingFacility.IAM);

    private static final ILogger iamLogger = LOG_RES.logger();

    /**
     * Built once in the static block below; the private constructor keeps this the only instance.
     */
    private static final HttpTokenBasedAppFinder instance;

    static
    {
        instance = new HttpTokenBasedAppFinder();
    }

    private HttpTokenBasedAppFinder()
    {
        // Registers the superclass with httpBasicAuth as this finder's identifier type.
        super(IdentifierType.httpBasicAuth);
    }

    public static HttpTokenBasedAppFinder getInstance()
    {
        return instance;
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.httpBasicAuth);

        // When the expression has no httpBasicAuth parameter, the API does not use this finder, so
        // it passes without touching the context.
        DefaultParameter parameter = context.getExpression()
            .getParameter(IdentifierType.httpBasicAuth, DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        MessageContext synCtx = (MessageContext)context.getMessageContext();
        String authorizationHeader = AppFinderUtil.getAuthorizationHeader(context);
        // Recorded before any check, so the auth scheme is in the message context even when
        // identification fails.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.httpBasicAuth);
        // In donotidentify mode only the presence of the header is checked and no application
        // lookup happens; a blank header fails with status 401 and message code 0102.0005. The
        // return value is the context's overall state, so a failure set earlier also shows here.
        if (parameter.getIdentifyType() == IdentifyType.donotidentify)
        {
            if (CollectionUtils.isBlank(authorizationHeader))
            {
                context.fail(new FailureReason(401, getClass(), "0102.0005"));
            }
            return context.isSuccessful();
        }

        // The result can be null, in which case user stays null unless the fallback below supplies
        // one.
        UsernamePassword userAndPassword = RuntimeHttpUtils.getUsernamePassword(authorizationHeader);
        // fall back to the user stored in is.currentUser when the header carries none
        String user = null;
        if (userAndPassword != null)
        {
            user = userAndPassword.getUserName();
        }
        // If the header gives no user name but is.currentUser holds one, that stored user is used
        // instead.
        if (CollectionUtils.isEmpty(user) && synCtx.getProperty("is.currentUser") != null)
        {
            user = (String)synCtx.getProperty("is.currentUser");
        }

        // Lambdas need an effectively final variable, hence this copy of user.
        String userFinal = user;
        GatewayTracer.instance.get().input("User name from Authorization header", () -> userFinal);

        // The inherited container holds the applications indexed under this user name. The HashSet
        // merges them with the access-profile applications, so an application reachable both ways
        // appears once: user apps [A, B] and profile apps [B, C] give {A, B, C}.
        List<String> userApps = knownApplications.get(user);
        HashSet<String> allApps = new HashSet<>();
        allApps.addAll(userApps);

        // The ISUserManager bean is optional; without it, only applications known for the user
        // name are candidates.
        IUserAclsSearch userManager = (IUserAclsSearch)ConfigProvider.getInstance().getBeanProvider()
            .getBean("ISUserManager");

        if (userManager != null)
        {
            // Each access profile returned for this message adds the applications indexed under
            // it.
            List<String> acls = userManager.getAccessProfiles(synCtx);
            for (String acl : acls)
            {
                List<String> aclApps = accessProfileKnownApps.get(acl);
                allApps.addAll(aclApps);
            }
        }

        // Candidates pass through AppFinderUtil.filterApplications with the parameter, and an
        // empty result is treated as no application owning the user.
        List<String> apps = AppFinderUtil.filterApplications(context, parameter, allApps);
        if (apps.isEmpty())
        {
            iamLogger.debugString(() -> "AppFinder: no matching application found");
            // No application own the user
            identifyToken(context, user, 401, parameter);

            // The outcome is whatever the inherited identifyToken, called with status 401, left in
            // the context.
            return context.isSuccessful();
        }

        // If matchApplication rejects a non-empty candidate list, the context is marked failed for
        // this class and message 0102.0011 is logged with the API name, identifier type and user.
        if (!AppFinderUtil.matchApplication(context, parameter, apps))
        {
            context.setFailure(getClass());

            iamLogger.info("0102.0011", new Object[] { context.getService().getApiName(),
                IdentifierType.httpBasicAuth, user });
        }
        return context.isSuccessful();
    }

    /**
     * PRE_AUTHENTICATE and POST_AUTHENTICATE pass without any check; credentials are verified only
     * in the other phases.
     */
    @Override
    public boolean authenticate(EvaluationContext context, Phase phase)
    {
        if (phase == Phase.PRE_AUTHENTICATE || phase == Phase.POST_AUTHENTICATE)
        {
            return true;
        }
        // Only the missing-header path sets this to true. The finally block writes it as
        // SKIP_EVENT_PUBLISH on every return path, so success and all other failures store false.
        boolean skipEventPublish = false;
        String sAuth = AppFinderUtil.getAuthorizationHeader(context);
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.httpBasicAuth);
        try
        {
            // A missing header also sets the enforce status code to 401, and its failure response
            // carries no credentials.
            if (CollectionUtils.isEmpty(sAuth))
            {
                skipEventPublish = true;
                context.getMessageContext().setProperty("pg.enforce.statusCode", 401);
                context.setAuthStrategyResponse(buildFailureResponse(null, sAuth, context));
                return false;
            }
            // A header that cannot be split into user name and password fails without credentials,
            // so the response has no user name.
            UsernamePassword userAndPassword = RuntimeHttpUtils.getUsernamePassword(sAuth);
            if (userAndPassword == null)
            {
                // Invalid Authorization header
                context.setAuthStrategyResponse(buildFailureResponse(null, sAuth, context));
                return false;
            }
            String userName = userAndPassword.getUserName();
            String password = userAndPassword.getPassword();

            GatewayTracer.instance.get().input("User name from Authorization header", () -> userName);
            RequireHTTPAuthenticatorInterface authenticator =
                (RequireHTTPAuthenticatorInterface)ConfigProvider.getInstance()
                    .getBeanProvider()
                    .getBean("requireHTTPAuthenticator");
            // Without the requireHTTPAuthenticator bean no check is possible, so the request
            // fails, with the credentials passed to the failure response.
            if (authenticator == null)
            {
                context.setAuthStrategyResponse(buildFailureResponse(userAndPassword, sAuth, context));
                return false;
            }
            if (authenticator.isUserAuthenticated((MessageContext)context.getMessageContext(),
                userName, password, userAndPassword))
            {
                // remember the authenticated user for later identification and authorization
                String user = RuntimeHttpUtils.getUser(sAuth);
                // buildFailureResponse reads this same property as the user name of later failure
                // responses.
                context.getMessageContext().setProperty("is.currentUser", user);

                // Starts from the response already on the context and sets the authenticated flag,
                // header, user name and password on it.
                context.setAuthStrategyResponse(
                    new AuthStrategyResponse.ResponseBuilder(
                        context.getAuthStrategyResponse())
                            .withIsAuthenticated(true)
                            .withAuthHeader(sAuth)
                            .withUserName(userName)
                            .withPassword(password)
                            .build());
                return true;
            }
            else
            {
                // Rejected credentials fail, and the credentials are passed along so the response
                // gets a user name.
                context.setAuthStrategyResponse(buildFailureResponse(userAndPassword, sAuth, context));
                return false;
            }
        }
        finally
        {
            context.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
        }
    }

    @Override
    public boolean authorize(EvaluationContext context)
    {
        DefaultParameter parameter = context.getExpression()
            .getParameter(IdentifierType.httpBasicAuth, DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        // The user here is used only for tracing and the 0102.0011 log. The decision rests on the
        // identified application in the identity context and on the parameter's identify type.
        String user = RuntimeHttpUtils.getUser(AppFinderUtil.getAuthorizationHeader(context));

        // fall back to the user stored in is.currentUser when the header carries none
        if (CollectionUtils.isEmpty(user)
            && context.getMessageContext().getProperty("is.currentUser") != null)
        {
            user = (String)context.getMessageContext().getProperty("is.currentUser");
        }
        String userFinal = user;
        GatewayTracer.instance.get().input("User name from Authorization header", () -> userFinal);
        if (!AppFinderUtil.authorizeApplication(context, parameter
            .getIdentifyType(), context.getIdentityContext()
                .getIdentifiedApplication()))
        {
            // Unlike a failed match in identify, a refused authorization marks the context as an
            // unauthorized failure.
            context.setUnauthorizedFailure(getClass());
            iamLogger.info("0102.0011", new Object[] { context.getService().getApiName(),
                IdentifierType.httpBasicAuth, user });
            return false;
        }
        return true;
    }

    /**
     * Marks the context as an unauthorized failure for this class on every call, so callers only
     * have to set the response. With credentials, the user name comes from is.currentUser rather
     * than from the header, and is Default when that property is empty; without credentials, the
     * response holds only the header.
     */
    private AuthStrategyResponse buildFailureResponse(UsernamePassword credentials,
        String authString, EvaluationContext context)
    {
        context.setUnauthorizedFailure(getClass());
        if (credentials != null)
        {
            String userName = (String)context.getMessageContext().getProperty("is.currentUser");
            if (StringUtils.isEmpty(userName))
            {
                userName = "Default";
            }
            return new AuthStrategyResponse.ResponseBuilder()
                .withIsAuthenticated(false)
                .withUserName(userName)
                .withAuthHeader(authString)
                .build();
        }
        return new AuthStrategyResponse.ResponseBuilder()
            .withIsAuthenticated(false)
            .withAuthHeader(authString)
            .build();
    }

    /**
     * Selects this finder when the requested identifiers include httpBasicAuth or accessProfile,
     * without consulting the message context. For example, {accessProfile} gives the singleton,
     * while {ipAddressRange} alone gives an empty list.
     */
    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        if (!identifiers.contains(IdentifierType.httpBasicAuth) &&
            !identifiers.contains(IdentifierType.accessProfile))
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(HttpTokenBasedAppFinder.getInstance());
    }
}

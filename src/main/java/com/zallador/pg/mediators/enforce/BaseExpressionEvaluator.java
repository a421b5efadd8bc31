package com.zallador.pg.mediators.enforce;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.ProfileLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.appfinders.AppFinder;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Base Expression Evaluator
 * Expression evaluation
 * Identify application, populate identified application
 * Authentication and authorization
 */
public class BaseExpressionEvaluator
{
    public static final String BEAN_NAME = "expressionEvaluator";

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            BaseExpressionEvaluator.class, ILoggerProvider.LoggingFacility.IAM);

    private static final ILogger logger = LOG_RES.logger();

    /**
     * Evaluates an expression
     *
     * @param context             contains details of the expression to be evaluated
     * @param appFinders          a list identifiers supporting various identifier types
     */
    public void evaluate(final EvaluationContext context, final List<AppFinder> appFinders)
    {
        // Only finders whose supported types appear as a DefaultParameter in this expression take
        // part. If none qualify, no finder phase runs.
        final List<AppFinder> filteredAppFinders = appFinders.stream().filter(
                appFinder -> filterFinder(appFinder, context.getExpression())).collect(Collectors.toList());

        try (final ProfileLogger profileLogger = new ProfileLogger("IdentifyApplication"))
        {
            identify(context, filteredAppFinders);
        }

        // If an auth strategy has already reported failure during identification, evaluation stops
        // here. Authentication and authorization are skipped, and only the strategy response is
        // published.
        if (context.getAuthStrategyResponse() != null && !context.getAuthStrategyResponse().isAuthenticated())
        {
            context.getMessageContext().setProperty("gateway.authResponse", context.getAuthStrategyResponse());
            logger.debugString(() -> "Evaluation is unsuccessful as authentication failed");
            return;
        }

        // After identification, the success flag is reset before the later phases run. The outcome
        // checked below comes from authentication and authorization.
        context.resetSuccess();
        try (final ProfileLogger profileLogger = new ProfileLogger("AuthenticateAndAuthorizeApplication"))
        {
            authenticateAndAuthorize(context, filteredAppFinders);
        }

        // The strategy response is published whether or not the later phases succeeded.
        context.getMessageContext().setProperty("gateway.authResponse", context.getAuthStrategyResponse());

        if (!context.isSuccessful())
        {
            logger.debugString(() -> "Evaluation is unsuccessful");
            return;
        }

        // The identified application is published again only after every phase has passed.
        if (!context.getIdentifiedApplications().isEmpty())
        {
            logger.debugString(() -> "Identified Applications " + context.getIdentifiedApplications());
            context.getMessageContext().setProperty("gateway.identifiedApplication",
                    context.getIdentifiedApplication());
        }

        if (context.getAuthStrategyResponse() != null && context.getAuthStrategyResponse().getUserName() != null)
        {
            context.getMessageContext().setProperty("is.currentUser",
                    context.getAuthStrategyResponse().getUserName());
        }
    }

    /**
     * Authenticates and authorizes client/consumer
     *
     * @param context             contains details of the expression to be evaluated
     * @param appFinders          a list of applicable application finders
     */
    private void authenticateAndAuthorize(final EvaluationContext context, final List<AppFinder> appFinders)
    {
        // Perform authentication, we iterate over all app finders for authentication
        for (final AppFinder appFinder : appFinders)
        {
            // The phases run in this order: AUTHENTICATE, authorize, POST_AUTHENTICATE. Within a
            // phase, the first finder returning false stops that loop. The next phase is gated by
            // context.isSuccessful(), not by that return value.
            if (!appFinder.authenticate(context, AppFinder.Phase.AUTHENTICATE))
            {
                logger.debugString(() -> "Authentication " + appFinder.getClass().getSimpleName() + " is unsuccessful");
                break;
            }
        }

        if (!context.isSuccessful())
        {
            return;
        }

        // Perform authorization
        for (final AppFinder appFinder : appFinders)
        {
            if (!appFinder.authorize(context))
            {
                logger.debugString(() -> "Authorization " + appFinder.getClass().getSimpleName() + " is unsuccessful");
                break;
            }
        }

        if (!context.isSuccessful())
        {
            return;
        }

        // Perform Post authentication
        for (final AppFinder appFinder : appFinders)
        {
            if (!appFinder.authenticate(context, AppFinder.Phase.POST_AUTHENTICATE))
            {
                logger.debugString(() -> "Post-Authentication " + appFinder.getClass().getSimpleName() + " is unsuccessful");
                break;
            }
        }
    }

    /**
     * Filter identifier which supports the identifier type specified in the expression.
     *
     * @param appFinder    identifier
     * @param expression expression
     * @return true if identifier can be matched to the expression.
     */
    private boolean filterFinder(final AppFinder appFinder, final Expression expression)
    {
        // A finder qualifies if any one of its supported types has a DefaultParameter in the
        // expression. A finder with no supported types never qualifies.
        for (final IdentifierType identifierType : appFinder.getSupportedTypes())
        {
            if (expression.getParameter(identifierType, DefaultParameter.class) != null)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Identify application of a request based on the expression against the supported data sources
     *
     * @param evaluationContext contains details of the expression to be evaluated
     * @param appFinders        a list of applicable application finders
     */
    private void identify(final EvaluationContext evaluationContext, final List<AppFinder> appFinders)
    {
        LOG_RES.logger().traceString(() ->
                "Identifying application for request: " + " api: " + evaluationContext.getIdentityContext().getApiName()
                        + " version: " + evaluationContext.getIdentityContext().getApiVersion() + " resource path: "
                        + evaluationContext.getIdentityContext().getResourcePath());

        // Perform the identification for each parameter in the expression
        for (final AppFinder appFinder : appFinders)
        {
            // Each finder is pre-authenticated before it identifies, and identify is skipped if
            // pre-authentication fails. The first failure falls back to the default application
            // and ends identification, so later finders are not consulted.
            if (!appFinder.authenticate(evaluationContext, AppFinder.Phase.PRE_AUTHENTICATE)
                    || !appFinder.identify(evaluationContext))
            {
                // The failing finder is traced too, before the fallback clears the identified
                // list.
                setTracerOutput(evaluationContext, appFinder);
                LOG_RES.logger().traceString("Application identification unsuccessful.");
                setDefaultApplicationAsIdentified(evaluationContext);
                return;
            }
            else
            {
                setTracerOutput(evaluationContext, appFinder);
            }
        }

        // Just because the request was not blocked by the above section, does not mean the request has been identified to any
        // application; The request is identified only if the identified list is not empty
        setIdentifiedApplication(evaluationContext);
    }

    /**
     * Sets tracer output, based on the appFinder used to identify application.
     *
     * @param evaluationContext contains details of the expression to be evaluated
     * @param appFinder               identification filter
     */
    private void setTracerOutput(final EvaluationContext evaluationContext, final AppFinder appFinder)
    {
        final GatewayTracer tracer = GatewayTracer.instance.get();
        if (tracer.isActive())
        {
            final Map<String, Object> tracerInfo = new HashMap<>();
            final List<String> applicationNameList = new ArrayList<>();
            // The application manager is only looked up when tracing is active.
            final IApplicationManager applicationManager = (IApplicationManager) ConfigProvider.getInstance().getBeanProvider().getBean(
                    "applicationManager");
            for (final String applicationId : evaluationContext.getIdentifiedApplications())
            {
                final Application application = applicationManager.getApplication(applicationId);
                // Identified IDs with no matching application are left out of the trace.
                if (application == null)
                {
                    continue;
                }
                applicationNameList.add(application.getName());
            }
            tracerInfo.put("Identified applications", applicationNameList);
            tracerInfo.put("Result", evaluationContext.isSuccessful() ? "SUCCESS" : "FAILURE");

            // The trace is keyed by the finder's first supported type. Every finder reaching here
            // passed filterFinder, so it supports at least one type.
            tracer.output(IdentifierType.getName(appFinder.getSupportedTypes().iterator().next()),
                    () -> tracerInfo);
        }
    }

    /**
     * This clears the identified list, publishes the default application on the message, and
     * rebuilds the identity context as not identified. EnforcePolicyMediator also calls it for
     * anonymous requests.
     */
    public static void setDefaultApplicationAsIdentified(final EvaluationContext evaluationContext)
    {
        evaluationContext.getIdentifiedApplications().clear();
        evaluationContext.getMessageContext().setProperty("gateway.identifiedApplication",
                IdentityContext.defaultApplication);

        evaluationContext.setIdentityContext(new IdentityContext.IdentityBuilder(evaluationContext.getIdentityContext())
                .withIsApplicationIdentified(false).withIdentifiedApplication(IdentityContext.defaultApplication).build());
    }

    private void setIdentifiedApplication(final EvaluationContext evaluationContext)
    {
        // A non-empty list marks the request identified. Otherwise only the identity context falls
        // back to the default application, and gateway.identifiedApplication is not written here.
        if (!evaluationContext.getIdentifiedApplications().isEmpty())
        {
            evaluationContext.getMessageContext().setProperty("gateway.identifiedApplication",
                    evaluationContext.getIdentifiedApplication());

            evaluationContext.setIdentityContext(new IdentityContext.IdentityBuilder(evaluationContext.getIdentityContext())
                    .withIsApplicationIdentified(true).withIdentifiedApplication(evaluationContext.getIdentifiedApplication()).build());
            return;
        }

        evaluationContext.getIdentifiedApplications().clear();
        evaluationContext.setIdentityContext(new IdentityContext.IdentityBuilder(evaluationContext.getIdentityContext())
                .withIsApplicationIdentified(false).withIdentifiedApplication(IdentityContext.defaultApplication).build());
    }
}

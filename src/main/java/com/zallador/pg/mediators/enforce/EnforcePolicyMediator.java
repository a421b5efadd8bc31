/*
 * Decides whether a request passes the identity and access check by evaluating each configured
 * expression in order. All expressions share one list of application finders and one identity
 * context built from the message. The first expression that succeeds with an application that is
 * not suspended ends the loop with success. A success without an active application is held back
 * and becomes a 403, and a run with no success throws the last recorded failure. The anonymous
 * flag makes mediate return true whatever the outcome.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.mediators.enforce.appfinders.AppFinder;
import com.zallador.pg.mediators.enforce.appfinders.IRootAppFinderFinder;
import com.zallador.pg.security.identity.IIdentityContextCreator;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * Expression Evaluator
 * Finds identifiers supporting required types and triggers evaluation
 * iterates over list expressions
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.WEBSOCKET,
        ServiceType.GRAPHQL})
public class EnforcePolicyMediator extends NamedAbstractMediator
{
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
            EnforcePolicyMediator.class, ILoggerProvider.LoggingFacility.IAM);

    private static final ILogger logger = LOG_RES.logger();

    // Evaluated in list order; with an empty list mediate returns false, or true when anonymous.
    List<Expression> expressions;
    // When true, failed evaluations do not throw.
    boolean anonymous = false;

    @Override
    public boolean mediate(final MessageContext synCtx)
    {
        if (LOG_RES.logger().isTraceEnabled())
        {
            final String serviceName = ((GatewayMessageContext) synCtx).getServiceName();
            LOG_RES.logger().traceString("Performing Identity and Access check for the request to service: " + serviceName);
        }

        try
        {
            final GatewayTracer tracer = GatewayTracer.instance.get();
            boolean result = false;
            final BaseExpressionEvaluator evaluator = (BaseExpressionEvaluator) ConfigProvider.getInstance()
                    .getBeanProvider().getBean(BaseExpressionEvaluator.BEAN_NAME);
            // Types are gathered across every expression, so finders are looked up once and shared
            // by all evaluations.
            final Collection<IdentifierType> uniqueIdentifierTypes = Expression.getUniqueIdentifierTypes(expressions);
            logger.traceString(() -> "Expression identifiers " + uniqueIdentifierTypes);
            final IRootAppFinderFinder rootAppFinderFinder = (IRootAppFinderFinder) ConfigProvider.getInstance().getBeanProvider()
                    .getBean("rootAppFinderFinder");
            final List<AppFinder> appFinders = rootAppFinderFinder.identify(synCtx, uniqueIdentifierTypes);
            final List<FailureReason> failureReasons = new ArrayList<>();
            boolean suspendedSuccess = false;

            final IIdentityContextCreator identityContextCreator = (IIdentityContextCreator) ConfigProvider.getInstance()
                    .getBeanProvider().getBean("identityContextCreator");
            final IdentityContext identityContext =  identityContextCreator.create(synCtx);

            EvaluationContext evaluationContext = null;
            // With expressions A and B: if A succeeds but its application is suspended or missing,
            // result and suspendedSuccess become true and B is tried. If B then fails, its reason
            // is recorded but result stays true, so the request ends in the 403 below. If B
            // succeeds with an active application, suspendedSuccess is cleared and the loop stops.
            for (final Expression expression : expressions)
            {
                evaluationContext = new EvaluationContext(expression, synCtx, BaseUtils.getService(synCtx), identityContext,
                        ConfigProvider.getInstance().getSupplierContext());
                evaluator.evaluate(evaluationContext, appFinders);

                if (!evaluationContext.isSuccessful())
                {
                    final FailureReason failReason = evaluationContext.getFailureReason();
                    logger.debugString(() -> "Evaluation Unsuccessful, Failure Reason " + failReason);
                    failureReasons.add(failReason);
                    continue;
                }
                logger.debugString(() -> "Evaluation Successful");
                result = true;
                if (containsActiveApplications(evaluationContext))
                {
                    suspendedSuccess = false;
                    break;
                }

                suspendedSuccess = true;
            }

            // An API key clears the skip flag, overriding an earlier true value such as the one
            // set for a missing Authorization header.
            if (identityContext.getApiKey() != null)
            {
                synCtx.setProperty("SKIP_EVENT_PUBLISH", false);
            }

            if (anonymous)
            {
                logger.debugString(() -> "Anonymous request, Returning true");
                synCtx.setProperty("SKIP_EVENT_PUBLISH", false);
                // evaluationContext is non-null here because suspendedSuccess can only become true
                // inside the loop.
                if (suspendedSuccess)
                {
                    BaseExpressionEvaluator.setDefaultApplicationAsIdentified(evaluationContext);
                }
                return true;
            }

            if (!result)
            {
                // Empty reasons with no success means no expression was evaluated, so false is
                // returned without an exception.
                if (failureReasons.isEmpty())
                {
                    return result;
                }

                logger.traceString(() -> "Failure Reasons: " + failureReasons);
                // The last failed expression decides the error response.
                final FailureReason last = failureReasons.get(failureReasons.size() - 1);
                tracer.output("Result", () -> "FAILURE");
                throw last.constructException(this, synCtx);
            }

            if (suspendedSuccess)
            {
                tracer.output("Result", () -> "FAILURE");
                // A success whose application is missing or suspended is rejected with status 403.
                throw new FailureReason(403, this.getClass(), "0102.0015").constructException(this, synCtx);
            }

            // Empty strings replace the flags, so the finally check, which reacts only to Boolean
            // true, logs nothing on success.
            synCtx.setProperty("SKIP_EVENT_PUBLISH", "");
            synCtx.setProperty("pg.enforce.statusCode", "");

            final Application identifiedApp = (Application) synCtx.getProperty("gateway.identifiedApplication");

            if (identifiedApp != null)
            {
                tracer.output("Final identified application", () -> identifiedApp.getName());
            }
            else
            {
                tracer.output("Final identified application", () -> "Unknown");
            }

            final boolean resultFinal = result;
            tracer.output("Result", () -> resultFinal ? "SUCCESS" : "FAILURE");
            return result;
        }
        finally
        {
            // Runs after returns and thrown failures alike.
            final Object property = synCtx.getProperty("SKIP_EVENT_PUBLISH");
            if (property instanceof Boolean && (Boolean) property)
            {
                logger.info("0102.0018");
            }
        }
    }

    /**
     * Verifies if the request is pointing to an active application
     * @param evaluationContext the evaluation context
     * @return true if an application is identified and it is not suspended
     */
    private boolean containsActiveApplications(final EvaluationContext evaluationContext)
    {
        // A missing application counts as inactive, which also leads to the held-back success.
        final Application app = evaluationContext.getIdentifiedApplication();
        return app != null ? !app.getIsSuspended() : false;
    }

    public void setExpressions(final List<Expression> expressions)
    {
        this.expressions = expressions;
    }

    public void setAnonymous(final boolean anonymous)
    {
        logger.traceString(() -> "Setting Anonymous to " + anonymous);
        this.anonymous = anonymous;
    }
}

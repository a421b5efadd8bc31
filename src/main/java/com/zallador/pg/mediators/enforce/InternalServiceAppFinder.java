/*
 * Identifies the calling application in two rounds and returns an updated identity context. The
 * first round builds an expression of identifier types and asks the app finder finder for matching
 * finders in order. It accepts the first finder that pre-authenticates, identifies, and leaves
 * exactly one active application. The second round builds a narrower expression based on whether a
 * bearer token is present. It accepts the first finder that passes both the authenticate and
 * post-authenticate phases. If the rounds do not finish, a BadRequestException is thrown.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.appfinders.AppFinder;
import com.zallador.pg.mediators.enforce.appfinders.IRootAppFinderFinder;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.security.identity.IIdentityContextCreator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.synapse.MessageContext;

public class InternalServiceAppFinder {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(InternalServiceAppFinder.class, ILoggerProvider.LoggingFacility.IAM);

    /**
     * A bearer token selects the three token-based identifier types; without one, HTTP basic auth
     * is the only type. Each type is wrapped as a relaxed default parameter.
     */
    private static Expression getAuthenticateExpression(IdentityContext identityContext) {

        List<IdentifierType> identifierTypes = new ArrayList<>();

        if (identityContext.getBearerToken() != null) {
            identifierTypes.add(IdentifierType.jwtClaims);
            identifierTypes.add(IdentifierType.openIdClaims);
            identifierTypes.add(IdentifierType.oAuth2Token);
        } else {
            identifierTypes.add(IdentifierType.httpBasicAuth);
        }

        return new Expression(identifierTypes.stream()
                .map(identifierType -> new DefaultParameter(identifierType, IdentifyType.relax))
                .collect(Collectors.toList()));
    }

    /**
     * SOAP services get the two WS-Security types placed first. The same ten types then follow for
     * every service type.
     */
    private static Expression getIdentifyExpression(IdentityContext identityContext) {

        List<IdentifierType> identifierTypes = new ArrayList<>();

        if (identityContext.getServiceType() == ServiceType.SOAP) {
            identifierTypes.add(IdentifierType.wssecX509Token);
            identifierTypes.add(IdentifierType.wssecUsernameToken);
        }

        identifierTypes.add(IdentifierType.jwtClaims);
        identifierTypes.add(IdentifierType.openIdClaims);
        identifierTypes.add(IdentifierType.oAuth2Token);
        identifierTypes.add(IdentifierType.ipAddressRange);
        identifierTypes.add(IdentifierType.apiKey);
        identifierTypes.add(IdentifierType.httpBasicAuth);
        identifierTypes.add(IdentifierType.hostNameAddress);
        identifierTypes.add(IdentifierType.httpsCertificate);
        identifierTypes.add(IdentifierType.token);
        identifierTypes.add(IdentifierType.partnerId);

        return new Expression(identifierTypes.stream()
                .map(identifierType -> new DefaultParameter(identifierType, IdentifyType.relax))
                .collect(Collectors.toList()));
    }

    /**
     * The emptiness check runs on the raw identified list, so suspended entries count here. When
     * the list is not empty, the application goes into the message property and into a rebuilt
     * identity context marked as identified. When it is empty, the request is rejected with the
     * same localized error as identifyApplication.
     */
    private static void setIdentifiedApplication(EvaluationContext context) {
        if (!context.getIdentifiedApplications().isEmpty()) {
            context.getMessageContext().setProperty("gateway.identifiedApplication", context.getIdentifiedApplication());
            context.setIdentityContext(
                    new IdentityContext.IdentityBuilder(context.getIdentityContext())
                            .withIsApplicationIdentified(true)
                            .withIdentifiedApplication(context.getIdentifiedApplication()).build());
            return;
        }
        throw new BadRequestException(LOG_RES.getLocalizedMessage("0102.0016"));
    }

    /**
     * Resolves each identified id through the supplier and keeps only applications that were found
     * and are not suspended. For example, ids a and b with b suspended give [a], which passes the
     * exactly-one check below. Two active ids would fail it.
     */
    private List<String> getActiveIdentifiedApplications(EvaluationContext context,
            Function<String, Application> applicationSupplier) {
        List<Application> apps = context.getIdentifiedApplications().stream().map(applicationSupplier)
                .filter(application -> application != null && !application.getIsSuspended())
                .collect(Collectors.toList());

        return apps.stream().map(Application::getEntityId).collect(Collectors.toList());
    }

    public IdentityContext identifyApplication(IRootAppFinderFinder appFinderFinder,
            MessageContext messageContext, ExpressionEvaluator expressionEvaluator,
            IdentityContext identityContext, SupplierContext context) {

        Expression identifyExpression = getIdentifyExpression(identityContext);

        EvaluationContext evaluationContext = new EvaluationContext(
                getIdentifyExpression(identityContext), messageContext,
                PGMediatorUtility.getService(messageContext), identityContext, context);

        List<AppFinder> orderedIdentifyAppFinders = appFinderFinder.identify(messageContext,
                Expression.getUniqueIdentifierTypes(Collections.singletonList(identifyExpression)));

        // Starts at the default application, so the authentication round still runs with this
        // value when no finder succeeds.
        Application identifiedApplication = IdentityContext.defaultApplication;

        Function<String, Application> applicationSupplier = context
                .getSupplier(GatewayEntityType.APPLICATIONS, Application.class);

        // Because of short-circuit evaluation, identify runs only after pre-authentication passes,
        // and the active-count check runs only after identify succeeds.
        for (AppFinder appFinder : orderedIdentifyAppFinders) {
            if (!appFinder.authenticate(evaluationContext, AppFinder.Phase.PRE_AUTHENTICATE)
                    || !appFinder.identify(evaluationContext)
                    || getActiveIdentifiedApplications(evaluationContext,
                            applicationSupplier).size() != 1) {
                // The context is flagged via setFirstFinder only when no active application
                // remains. The success state is then reset before the next finder is tried.
                if (getActiveIdentifiedApplications(evaluationContext,
                        applicationSupplier).isEmpty()) {
                    evaluationContext.setFirstFinder(true);
                }
                evaluationContext.resetSuccess();
            } else {

                identifiedApplication = evaluationContext.getIdentifiedApplication();

                // A finder that supports API keys returns the identity at once and skips the
                // authentication round.
                if (appFinder.getSupportedTypes().contains(IdentifierType.apiKey)) {
                    return new IdentityContext.IdentityBuilder(identityContext)
                            .withIsApplicationIdentified(true)
                            .withIdentifiedApplication(identifiedApplication).build();
                }
                // Any other successful finder ends the first round and moves on to authentication.
                break;
            }
        }
        if (identifiedApplication != null) {
            // The default application is never written to the message; only an application a
            // finder actually found is recorded.
            if (identifiedApplication != IdentityContext.defaultApplication) {
                setIdentifiedApplication(evaluationContext);
            }

            // Uses the identity context that setIdentifiedApplication may have replaced, so its
            // bearer token decides the authentication types.
            Expression authenticateExpression = getAuthenticateExpression(
                    evaluationContext.getIdentityContext());

            // A fresh evaluation context drops the identification-round state and carries over
            // only the identity context.
            evaluationContext = new EvaluationContext(authenticateExpression, messageContext,
                    PGMediatorUtility.getService(messageContext),
                    evaluationContext.getIdentityContext(), context);

            orderedIdentifyAppFinders = appFinderFinder.identify(messageContext,
                    Expression.getUniqueIdentifierTypes(Collections.singletonList(authenticateExpression)));

            for (AppFinder appFinder : orderedIdentifyAppFinders) {
                // Both phases must pass on the same finder. The first such finder wins, and the
                // application found earlier is attached to the result.
                if (appFinder.authenticate(evaluationContext, AppFinder.Phase.AUTHENTICATE)
                        && appFinder.authenticate(evaluationContext,
                                AppFinder.Phase.POST_AUTHENTICATE)) {
                    return new IdentityContext.IdentityBuilder(
                            evaluationContext.getIdentityContext())
                            .withIsApplicationIdentified(true)
                            .withIdentifiedApplication(identifiedApplication).build();
                }
            }
        }
        // Reached when no finder authenticates or identifiedApplication is null.
        throw new BadRequestException(LOG_RES.getLocalizedMessage("0102.0016"));
    }

    /**
     * Looks up its collaborators as named beans and builds the identity context from the message.
     * It then delegates using the global supplier context.
     */
    public IdentityContext identifyApplication(MessageContext messageContext) {
        final IIdentityContextCreator identityContextCreator = (IIdentityContextCreator) BeanConfigUtil
                .getInstance().getBean("identityContextCreator");
        final IdentityContext identityContext = identityContextCreator.create(messageContext);

        final ExpressionEvaluator expressionEvaluator = (ExpressionEvaluator) BeanConfigUtil
                .getInstance().getBean("expressionEvaluator");
        final IRootAppFinderFinder appFinderFinder = (IRootAppFinderFinder) BeanConfigUtil.getInstance()
                .getBean("rootAppFinderFinder");

        return identifyApplication(appFinderFinder, messageContext, expressionEvaluator, identityContext,
                ConfigProvider.getInstance().getSupplierContext());
    }
}

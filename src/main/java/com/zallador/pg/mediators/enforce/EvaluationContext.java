/*
 * Carries the state of one enforcement evaluation: the expression being checked, the gateway
 * message, its service, the caller's identity and supplier contexts, and an outcome that stays
 * successful until fail records a reason. App finders share one instance. They read the
 * expression's parameters, add candidate application IDs to the live list from
 * getIdentifiedApplications, and record failures or an auth strategy response.
 * getIdentifiedApplication later resolves those IDs to one application, and falls back to the
 * identity context when none were collected.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.appfinders.AppFinderUtil;
import com.zallador.pg.security.identity.IIdentityContextCreator;
import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.synapse.MessageContext;

@SuppressWarnings("restriction")
public class EvaluationContext {
	/**
	 * Log resources are registered under BaseExpressionEvaluator, not this class, so messages from
	 * here carry that logger name.
	 */
	private static final ILoggingResources LOG_RES =
			ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseExpressionEvaluator.class,
					ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * Only fail clears this flag and only resetSuccess sets it back; failureReason keeps the last
	 * reason either way.
	 */
	private boolean success = true;
	private boolean firstFinder = true;
	private final Service service;
	private final GatewayMessageContext msgContext;
	private final Expression expression;
	/**
	 * Returned by reference from getIdentifiedApplications, so callers add IDs to it directly, and
	 * their order decides which app getIdentifiedApplication picks.
	 */
	private final List<String> identifiedApplications = new ArrayList<>();
	private FailureReason failureReason;
	private IdentityContext identityContext;
	private SupplierContext supplierContext;
	private AuthStrategyResponse response;
	private boolean reAuthenticate = false;

	/**
	 * Uses the given service and identity context as they are; the cast throws ClassCastException
	 * unless msgContext is a GatewayMessageContext.
	 */
	public EvaluationContext(final Expression expression, final MessageContext msgContext, final Service service, final IdentityContext context,
			final SupplierContext supplierContext) {
		this.msgContext = (GatewayMessageContext) msgContext;
		this.expression = expression;
		this.service = service;
		this.identityContext = context;
		this.supplierContext = supplierContext;
	}
	/**
	 * Takes the service from the message context and builds the identity context through the
	 * identityContextCreator bean, so that bean must be registered.
	 */
	public EvaluationContext(final Expression expression, final MessageContext msgContext, final SupplierContext supplierContext) {
		this.msgContext = (GatewayMessageContext) msgContext;
		this.expression = expression;
		this.service = this.msgContext.getService();
		final IIdentityContextCreator contextCreator = (IIdentityContextCreator) ConfigProvider.getInstance().getBeanProvider().getBean("identityContextCreator");
		this.identityContext = contextCreator.create(msgContext);
		this.supplierContext = supplierContext;
	}
	/**
	 * Same as above, using the globally configured supplier context.
	 */
	public EvaluationContext(final Expression expression, final MessageContext msgContext) {
		this(expression, msgContext, ConfigProvider.getInstance().getSupplierContext());
	}
	/**
	 * A later call replaces the reason recorded by an earlier one.
	 */
	public void fail(FailureReason reason) {
		success = false;
		failureReason = reason;
		logger.debugString(() -> "Failure Reason " + reason);
	}

	public SupplierContext getSupplierContext() {
		return this.supplierContext;
	}

	/**
	 * Every setFailure variant uses the same message value and differs only in status code; for
	 * example, setUnauthorizedFailure yields 401.
	 */
	public void setFailure(final int failureCode, final Class<?> failedClass) {
		fail(new FailureReason(failureCode,failedClass, "0102.0001"));
	}
	public void resetSuccess() {
		this.success = true;
	}
	public void setFailure(final Class<?> failedClass) {
		setFailure(FailureReason.DEFAULT_FAILURE_CODE, failedClass);
	}

	public void setUnauthorizedFailure(final Class<?> failedClass) {
		setFailure(FailureReason.UNAUTHORIZED_FAILURE, failedClass);
	}

	/**
	 * Passes nonPreemtive=false, so building the exception sets no bearer-realm property; the
	 * status is 401.
	 */
	public void setOAuthFailure(final Class<?> failedClass) {
		fail(new OAuthFailureReason(false, FailureReason.UNAUTHORIZED_FAILURE,failedClass, "0102.0001"));
	}
	public boolean isSuccessful() {
		return success;
	}
	public List<String> getIdentifiedApplications() {
		return identifiedApplications;
	}
	/**
	 * Every ID is looked up. A live app (non-null and not suspended) becomes the fallback result,
	 * and if it also passes strict authorization it becomes the registered app, so later IDs
	 * override earlier ones. Example: with IDs [a, b, c], where a is suspended, b is authorized
	 * and c is live but not authorized, the method returns b; if b also failed, it returns c. With
	 * no live app, the lookup of the first ID is returned as is, possibly null or suspended.
	 */
	public Application getIdentifiedApplication() {
		final Function<String, Application> applicationSupplier = this.supplierContext.getSupplier(GatewayEntityType.APPLICATIONS, Application.class);
		logger.traceString(() -> "getIdentifiedApplication: for: " + this.identifiedApplications);
		if (!this.identifiedApplications.isEmpty()) {
			// Seeded from the first ID so that something is returned even when no ID yields a live
			// app.
			Application result = applicationSupplier.apply(this.identifiedApplications.get(0));
			final Application firstResult = result;
			logger.traceString(() -> "getIdentifiedApplication: result app: " + firstResult);
			Application registeredApp = null;
			for (final String appId : this.identifiedApplications) {
				final Application app = applicationSupplier.apply(appId);
				if ((app != null) && !app.getIsSuspended()) {
					result = app;
					if (AppFinderUtil.authorizeApplication(this, IdentifyType.strict, result)) {
						registeredApp = result;
					}
				}
			}
			if (registeredApp != null) {
				final Application loggedRegisteredApp = registeredApp;
				logger.traceString(() -> "getIdentifiedApplication: return registeredApp: " + loggedRegisteredApp);
				return registeredApp;
			}
			final Application loggedResult = result;
			logger.traceString(() -> "getIdentifiedApplication: return result: " + loggedResult);
			return result;
		}
		// With no IDs collected, the identity context's application is used; identityContext must
		// be non-null here.
		logger.traceString(() -> "getIdentifiedApplication: return identified: " + this.identityContext.getIdentifiedApplication());
		return this.identityContext.getIdentifiedApplication();
	}
	public GatewayMessageContext getMessageContext() {
		return msgContext;
	}
	public Expression getExpression() {
		return expression;
	}
	public Service getService() {
		return service;
	}
	public FailureReason getFailureReason() {
		return failureReason;
	}
	public boolean isFirstFinder() {
		return firstFinder;
	}
	public void setFirstFinder(boolean firstFinder) {
		this.firstFinder = firstFinder;
	}
	public IdentityContext getIdentityContext() {
		return this.identityContext;
	}
	public void setIdentityContext(final IdentityContext identityContext) {
		this.identityContext = identityContext;
	}
	public AuthStrategyResponse getAuthStrategyResponse() {
		return this.response;
	}
	public void setAuthStrategyResponse(final AuthStrategyResponse response) {
		this.response = response;
	}
	public void setReAuthenticate(final boolean reAuthenticate) {
		this.reAuthenticate = reAuthenticate;
	}
	public boolean getReAuthenticate() {
		return this.reAuthenticate;
	}
	/**
	 * Leaves out identity, supplier context, auth response and reAuthenticate.
	 */
	@Override
	public String toString() {
		return "EvaluationContext [success=" + this.success + ", firstFinder=" + this.firstFinder + ", service="
				+ this.service + ", expression=" + this.expression + ", identifiedApplications="
				+ this.identifiedApplications + ", failureReason=" + this.failureReason + "]";
	}
}

/*
 * Identifies the calling application by API key. identify reads the key from the request, falling
 * back to a header, hashes it with SHA-256, and hands the hash to AppKeyFinder, which looks it up
 * among known applications and records the outcome in the shared EvaluationContext; the auth
 * strategy response is then rebuilt to mirror that outcome. index produces the same SHA-256 form
 * for each application's key, so stored and incoming values compare as hashes. authorize delegates
 * to AppKeyFinder and then strips the API key header. A shared singleton uses the global supplier
 * context.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.APIAccessKey;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ExpireCheck;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.synapse.MessageContext;

@SuppressWarnings("restriction")
public class APIKeyBasedAppFinder extends BaseAppFinder implements AppFinderFinder, Mapper<Application> {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(APIKeyBasedAppFinder.class,ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger iamLogger = LOG_RES.logger();

	/**
	 * Known applications reverse-indexed by API key, built on the supplier context given to the
	 * constructor.
	 */
	private final KnownApplicationsContainer<String> knownApplications;
	private static final APIKeyBasedAppFinder instance = new APIKeyBasedAppFinder();

	public APIKeyBasedAppFinder(final SupplierContext context) {
		super(IdentifierType.apiKey);

		knownApplications = new KnownApplicationsContainer<String>(ReverseIndexType.apiKey, context);
	}
	private APIKeyBasedAppFinder() {
		this(ConfigProvider.getInstance().getSupplierContext());
	}
	public static APIKeyBasedAppFinder getInstance() {
		return instance;
	}

	/**
	 * Returns true without touching the context when the expression has no apiKey parameter, so a
	 * key is only demanded when one is configured.
	 */
	@Override
	public boolean identify(final EvaluationContext context) {
		iamLogger.debugString(() -> "Executing AppFinder of type " +  IdentifierType.apiKey);
		final AppKeyFinder finder = new AppKeyFinder(this.getClass());

		final DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.apiKey, DefaultParameter.class);
		if (parameter == null) {
			return true;
		}
		BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.apiKey);

		// The raw key is kept as a message property; only its hash is logged or used for lookup.
		final String expected = getAPIKeyHeaderFromRequest((MessageContext) context.getMessageContext());
		context.getMessageContext().setProperty("incomingAPIKeyHeader", expected);
		// Hashed before the blank check so that the failure log can include it; stays null when no
		// key was found.
		String hashedKey = null;
		if (expected != null) {
			hashedKey = DigestUtils.sha256Hex(expected);
		}
		// A missing or blank key fails with 401 and marks the auth response unauthenticated,
		// keeping the previous response's other fields.
		if (CollectionUtils.isBlank(expected)) {
			APIKeyBasedAppFinder.iamLogger.info("0102.0011", new Object[] {context.getService().getApiName(), type, hashedKey});
			context.fail(new FailureReason(FailureReason.UNAUTHORIZED_FAILURE,this.getClass(), "0102.0001"));
			final AuthStrategyResponse authStrategyResponse = new AuthStrategyResponse.ResponseBuilder(context.getAuthStrategyResponse())
					.withIsAuthenticated(false)
					.build();
			context.setAuthStrategyResponse(authStrategyResponse);
			return false;
		}

		finder.identify(hashedKey, IdentifierType.apiKey, context, knownApplications, FailureReason.UNAUTHORIZED_FAILURE);
		// isSuccessful reads the shared flag, so a failure recorded earlier on this context also
		// reports unauthenticated here unless it was reset.
		final AuthStrategyResponse authStrategyResponse = new AuthStrategyResponse.ResponseBuilder(context.getAuthStrategyResponse())
				.withIsAuthenticated(context.isSuccessful())
				.build();
		context.setAuthStrategyResponse(authStrategyResponse);

		return context.isSuccessful();
	}

	@Override
	public boolean authenticate(final EvaluationContext context, final Phase phase) {
		return true;
	}

	@Override
	public boolean authorize(final EvaluationContext context) {
		// The API key header is removed after authorization whether or not it succeeded.
		final AppKeyFinder finder   = new AppKeyFinder(this.getClass());
		final boolean result        = finder.authorize(context, IdentifierType.apiKey, FailureReason.UNAUTHORIZED_FAILURE);

		RuntimeHttpUtils.removeAPIKeyHeader(RuntimeHttpUtils.getRequestHeaders((MessageContext) context.getMessageContext()));
		return result;
	}



	/**
	 * Takes the key from getApiKeyFromRequest and consults the header only when that yields null.
	 */
	private static String getAPIKeyHeaderFromRequest(final MessageContext msgCtx) {
		String apiKeyFromRequest = BaseIAMUtility.getApiKeyFromRequest(msgCtx);
		if (apiKeyFromRequest == null) {
			apiKeyFromRequest = BaseIAMUtility.getApiKeyFromHeader(msgCtx);
		}
		return apiKeyFromRequest;
	}

	@Override
	public List<AppFinder> identify(final MessageContext ctx, final Collection<IdentifierType> identifiers) {
		if (identifiers.contains(IdentifierType.apiKey)) {
			return Collections.singletonList(this);
		}
		return Collections.emptyList();
	}


	@Override
	public Collection<String> index(final Application app) {
		if ((app != null) && (app.getAccessTokens() != null) && (app.getAccessTokens().getApiAccessKey() != null) && (app.getAccessTokens().getApiAccessKey().getApiAccessKey() != null)) {
			// A view such as "***1234" counts as masked.
			String apiKey = app.getAccessTokens().getApiAccessKey().getApiAccessKey().getXRAYView();
			if ((apiKey == null) || apiKey.isEmpty() || apiKey.startsWith("***")) {
				//Masked or missing view, fall back to the secret
				apiKey = app.getAccessTokens().getApiAccessKey().getApiAccessKey().getSecret();
				if ((apiKey == null) || apiKey.isEmpty()) {
					return Collections.emptyList();
				}
			}
			return Collections.singletonList(DigestUtils.sha256Hex(apiKey));
		}
		return Collections.emptyList();
	}
	/**
	 * Adds API-key expiry filtering to the shared lookup.
	 */
	class AppKeyFinder extends DefaultParamAppFinder<String> {

		public AppKeyFinder(final Class<? extends APIKeyBasedAppFinder> source) {
			super(source);
		}

		@Override
		public List<String> filterApps(final String key, final List<String> apps, final SupplierContext supplierContext) {
			final Function<String, Application> applicationSupplier = supplierContext.getSupplier(GatewayEntityType.APPLICATIONS, Application.class);

			final List<String> liveApps = new ArrayList<>();
			if (apps != null) {
				for (final String appId : apps) {
					final Application app = applicationSupplier.apply(appId);
					if ((app != null) && (app.getAccessTokens() != null)) {
						final APIAccessKey apiAcessKey = app.getAccessTokens().getApiAccessKey();
						if (!ExpireCheck.isExpired(apiAcessKey)) {
							liveApps.add(appId);
						}
					} else {
						liveApps.add(appId);
					}
				}
			}
			return liveApps;
		}
	}
}

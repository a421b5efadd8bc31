package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.IdentifyType;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Utility methods for application identification and authorization.
 */
public class AppFinderUtil {

	/**
	 * The log resource for IAM events.
	 */
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AppFinderUtil.class, ILoggerProvider.LoggingFacility.IAM);

	private static final ILogger iamLogger = LOG_RES.logger();

	/**
	 * Matches the application in a given context with the supplied list of
	 * applications. Returns true if matched or false. The application is
	 * identified after matching if it is successful.
	 *
	 * @param context
	 *            EvaluationContext
	 * @param parameter
	 *            DefaultParameter
	 * @param apps
	 *            the list of Strings that represent the application ID to match
	 *            against
	 * @return boolean true if matched or false
	 */
	public static boolean matchApplication(EvaluationContext context, DefaultParameter parameter, List<String> apps) {

		boolean found = false;
		List<String> identifiedApps = new ArrayList<>();

		Function<String, Collection> consumingApisSupplier = context.getSupplierContext()
				.getSupplier(NonGatewayEntitySupplierType.CONSUMING_APIS, Collection.class);

		for (String app : apps) {
			// Match API Id for strict policy
			if (parameter.getIdentifyType() == IdentifyType.strict) {
				Collection<String> consumedAPIs = consumingApisSupplier.apply(app);
				if (!consumedAPIs.contains(context.getService().getApiId())) {
					continue;
				}
			}
			identifiedApps.add(app);
			found = true;
		}

		if (!found) {
			return found;
		}

		return addOrRetainApps(context, identifiedApps, parameter);
	}

	/**
	 * Filter the list of applications Strings and returns the list based on
	 * IdentifyType. The application is identified earlier. If Strict policy is
	 * enabled the it validates if the application is registered with the API in
	 * context
	 *
	 * Note: this method does not update the context.
	 * 
	 * @param context
	 *            EvaluationContext
	 * @param parameter
	 *            DefaultParameter
	 * @param allApps
	 *            the set of Strings that represent the application ID to match
	 *            against
	 * @return List of String that pass the filters if any
	 */
	public static List<String> filterApplications(EvaluationContext context, DefaultParameter parameter,
			Set<String> allApps) {

		Function<String, Collection> consumingApisSupplier = context.getSupplierContext()
				.getSupplier(NonGatewayEntitySupplierType.CONSUMING_APIS, Collection.class);

		List<String> found = new ArrayList<>();
		for (String app : allApps) {
			// Match API Id for strict policy
			if (parameter.getIdentifyType() == IdentifyType.strict) {
				Collection<String> consumedAPIs = consumingApisSupplier.apply(app);
				if (!consumedAPIs.contains(context.getService().getApiId())) {
					found.add(app);
				}
			}
		}

		allApps.removeAll(found);

		return new ArrayList<>(allApps);
	}

	private static boolean addOrRetainApps(EvaluationContext context, List<String> identifiedApps,
			DefaultParameter parameter) {

		if (context.isFirstFinder()) {
			context.getIdentifiedApplications().addAll(identifiedApps);
			context.setFirstFinder(false);
		} else {
			if (parameter.getIdentifyType() == IdentifyType.open) {

				List<String> retainedApps = new ArrayList<>();
				retainedApps.addAll(context.getIdentifiedApplications());

				retainedApps.retainAll(identifiedApps);
				if (retainedApps.isEmpty()) {
					return true;
				} else {
					context.getIdentifiedApplications().clear();
					context.getIdentifiedApplications().addAll(retainedApps);
				}

			}
			context.getIdentifiedApplications().retainAll(identifiedApps);
		}

		iamLogger.traceString(() -> "Identified Applications: " + context.getIdentifiedApplications());

		return !context.getIdentifiedApplications().isEmpty();
	}

	public static boolean identifyApplication(EvaluationContext context, Collection<String> apps,
			DefaultParameter parameter) {
		List<String> identifiedApps = new ArrayList<>();
		for (String app : apps) {

			identifiedApps.add(app);
		}

		return addOrRetainApps(context, identifiedApps, parameter);
	}

	public static boolean authorizeApplication(EvaluationContext context, IdentifyType identifyType,
			Application application) {

		if (identifyType == IdentifyType.open) {
			iamLogger.traceString(() -> "Authorized application: " + application.getApplicationID());
			return true;
		}

		if (application == IdentityContext.defaultApplication) {
			iamLogger.traceString(() -> "Unauthorized due to application that is identified is being "
					+ application.getApplicationID());
			return false;

		}

		if (identifyType == IdentifyType.strict) {

			Function<String, Collection> consumingApisSupplier = context.getSupplierContext()
					.getSupplier(NonGatewayEntitySupplierType.CONSUMING_APIS, Collection.class);

			Collection<String> consumedAPIs = consumingApisSupplier.apply(application.getApplicationID());
			if (!consumedAPIs.contains(context.getService().getApiId())) {
				iamLogger.debugString(() -> "Application " + application.getApplicationID()
						+ " is not registered with api: " + context.getService().getApiId());
				return false;
			}
		}

		iamLogger.traceString(() -> "Authorized application: " + application.getApplicationID());

		return true;
	}

	public static String getAuthorizationHeader(EvaluationContext context) {
		String authHeader = RuntimeHttpUtils.getAuthorizationHeader((MessageContext) context.getMessageContext());

		if (StringUtils.isBlank(authHeader)) {
			authHeader = (String) (context.getMessageContext()).getProperty("INCOMING_AUTHORIZATION_HEADER");
		}

		return authHeader;
	}

}

/*
 * Gives IP-address-based app finders one shared step that turns the application ids already found
 * for a caller's address into a pass or a failure on the evaluation context. Subclasses pass in
 * the address and the ids they looked up.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.List;

/**
 * Base for AppFinder which use the IP Address as parameter.
 */
public abstract class BaseIPRangeBasedAppFinder extends BaseAppFinder {

	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(BaseIPRangeBasedAppFinder.class,
			ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();

	public BaseIPRangeBasedAppFinder(IdentifierType type) {
		super(type);
	}

	/**
	 * When nothing matches, the context is marked with setFailure, not setUnauthorizedFailure.
	 * Both failure paths log message 0102.0011 with the API name, the ipAddressRange type and the
	 * address, and T is used only for that log.
	 */
	protected <T> void identifyApplication(EvaluationContext context, DefaultParameter parameter, T ipAddress,
			List<String> apps) {
		if (apps.isEmpty()) {
			context.setFailure(this.getClass());
			iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.ipAddressRange, ipAddress);
		} else {
			// A non-empty list still fails when matchApplication reports that none of its ids fit
			// the parameter.
			if (!AppFinderUtil.matchApplication(context, parameter, apps)) {
				context.setFailure(this.getClass());
				iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.ipAddressRange,
						ipAddress);
			}
		}
	}
}

package com.zallador.pg.filter;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.FreeForeverProcessorException;
import com.zallador.pg.freeforever.FreeForeverProcessor;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.ISUtilities;

/**
 * This filter is to monitor the invocations of free forever subscription and prevent any invocation post monthly transactions quota is reached.
 */
public class FreeForeverInvocationFilter implements APIGatewayFilterProcessor {
	
	/** Identifier for the bean corresponding to the FreeForeverInvocationFilter class. */
	public static final String BEAN_NAME = "FreeForeverInvocationFilter";
	
	private static final ILoggingResources loggingResources = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(FreeForeverInvocationFilter.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final ILogger logger = loggingResources.logger();
	
	/**
	 * The bean is looked up once when each filter instance is created.
	 */
	ISUtilities isUtilities = (ISUtilities)BeanConfigUtil.getInstance().getBean("isUtilities");

	/*
	 * Handles the logic required to be executed for free forever subscription, if exceeds monthly transaction quota fails the invocation.
	 */
	@Override
	public void handleIncoming(APIGatewayFilterProcessorData filterData) {
		logger.debugString(() -> "FreeForeverInvocationFilter.handleIncoming called.");
		try {
			// Only a cloud instance of the free_forever environment type consults the quota. A
			// true result from validateInvocation rejects the call with status 429.
			if (isUtilities.isCloudInstance() && "free_forever".equalsIgnoreCase(isUtilities.getTypeOfEnvironment()) && FreeForeverProcessor.validateInvocation()){
				throw new FreeForeverProcessorException(429,"Monthly transactions quota reached");
			}
		} catch (FreeForeverProcessorException e) {
			// This exception is rethrown so the 429 reaches the caller. Other errors are only
			// logged, and the request is let through.
			throw e;	
		} catch (Exception e) {
			logger.errorString(() -> "Error in FreeForeverInvocationFilter.handleIncoming : " + e.getMessage());
			logger.errorStackTrace(e.getMessage(), e);
		} finally {
			logger.debugString(() -> "FreeForeverInvocationFilter.handleIncoming completed.");
		}
	}
	
}

package com.zallador.pg.common;

import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;
import com.zallador.pg.utils.RuntimeConstants;

/**
 * The logging resources of one class and facility, with a helper that logs a message of the bundle
 * and throws it as an exception.
 */
public class LogUtils {

	private final GatewayLoggingResources LOG_RES;

	public LogUtils(Class<?> inClass, LoggingFacility facility) {
		LOG_RES = new GatewayLoggingResources(inClass, facility);
	}

	public GatewayLoggingResources getLOG_RES() {
		return LOG_RES;
	}

	public PGLogger getLogger() {
		return LOG_RES.logger();
	}

	/**
	 * Logs the message of the bundle under the key at the given level ("error", "warn", "info",
	 * "debug" or "trace"; any other level logs nothing) and throws it: a
	 * {@link BadRequestException} for the type "badRequest", else an {@link Exception}.
	 *
	 * @param key the message key
	 * @param args the message's parameters
	 * @param level the level to log at
	 * @param exceptionType the kind of exception to throw
	 */
	public void logAndThrowException(String key, Object[] args, String level, String exceptionType) throws Exception {
		PGLogger logger = getLogger();
		if (RuntimeConstants.STR_ERROR.equalsIgnoreCase(level)) {
			logger.error(key, args);
		} else if ("warn".equalsIgnoreCase(level)) {
			logger.warn(key, args);
		} else if ("info".equalsIgnoreCase(level)) {
			logger.info(key, args);
		} else if ("debug".equalsIgnoreCase(level)) {
			logger.debug(key, args);
		} else if ("trace".equalsIgnoreCase(level)) {
			logger.trace(key, args);
		}
		String msg = LOG_RES.getLocalizedMessage(key, args);
		if (RuntimeConstants.STR_BAD_REQUEST.equals(exceptionType)) {
			throw new BadRequestException(msg);
		}
		throw new Exception(msg);
	}
}

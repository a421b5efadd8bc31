/*
 * Adapts Ignite's logger interface to the gateway's caching logger, mapping each Ignite level to
 * the level of the same name with fixed message codes.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import org.apache.ignite.IgniteLogger;

public class IgniteLoggerAdapter implements IgniteLogger {

	private static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(IgniteLoggerAdapter.class, ILoggerProvider.LoggingFacility.CACHING);

	private static final PGLogger logger = LOG_RES.logger();
	
	@Override
	public IgniteLogger getLogger(Object ctgr) {
		// Every category gets this one instance, so all Ignite output goes to the caching
		// facility.
		return this; //dummy method
	}

	@Override
	public void trace(String msg) {
		logger.trace("0012.8883", msg);
	}	

	@Override
	public void debug(String msg) {
		logger.debug("0012.8882", msg);
	}	

	@Override
	public void info(String msg) {
		// Info, warning and error share one message code, while trace and debug each have their
		// own.
		logger.info("0012.8881", msg);
	}	

	@Override
	public void warning(String msg, Throwable e) {
		// Without a throwable the plain message form is used; with one, the message goes in the
		// argument array next to the exception.
		if (e == null) {
			logger.warn("0012.8881", msg);
		} else {
			logger.warn("0012.8881", new Object[]{msg}, e);
		}
	}	

	@Override
	public void error(String msg, Throwable e) {
		if (e == null) {
			logger.error("0012.8881", msg);
		} else {
			logger.error("0012.8881", new Object[]{msg}, e);
		}
	}	


	@Override
	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}	

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}	

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}	

	@Override
	public boolean isQuiet() {
		// Always reports that the logger is not quiet.
		return false;
	}	

	@Override
	public String fileName() {
		return null;
	}
	
	
}

package com.zallador.pg.logging;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

/**
 * Measures a block of work: opened in a try-with-resources statement, it logs at debug level how long the
 * named block took when it is closed.
 */
public class ProfileLogger implements AutoCloseable {

	private static final ILogger logger = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(ProfileLogger.class, ILoggerProvider.LoggingFacility.IAM).logger();

	private final String name;

	private final long start = System.nanoTime();

	public ProfileLogger(String name) {
		this.name = name;
	}

	@Override
	public void close() {
		long elapsedMsec = (System.nanoTime() - start) / 1000000L;
		logger.debugString(() -> name + " took " + elapsedMsec + " ms");
	}
}

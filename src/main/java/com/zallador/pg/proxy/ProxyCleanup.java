package com.zallador.pg.proxy;

import com.zallador.apigateway.api.model.microgateway.IMicroGatewayRegistrationManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

/**
 * This class kicks-off a thread that periodically checks to see if there are inactive MicroGateways
 * and unregisters those instances.
 *
 */
public class ProxyCleanup {
	
	

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ProxyCleanup.class,
			ILoggerProvider.LoggingFacility.SERVICE_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();

	private static final int WAIT_COUNT = 30000;

	private static final String THREAD_NAME = "MicrogatewayCleanupThread";

	private static Thread cleanupThread = null;

	/**
	 * Start the cleanup thread
	 */
	public static void startCleanupThread() {
		// Only the first call starts the thread; later calls do nothing while it runs.
		if (cleanupThread == null || !cleanupThread.isAlive()) {
			cleanupThread = new Thread(new Runnable() {

				@Override
				public void run() {
					while (true) {
						try {
							// Thread.sleep takes milliseconds, so WAIT_COUNT means one cleanup
							// pass every 30 seconds.
							Thread.sleep(WAIT_COUNT);
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
							return;
						}
						// An interrupt ends the thread; otherwise cleanup runs after each wait.
						cleanupMicrogateways();
					}
				}
			}, THREAD_NAME);
			cleanupThread.setDaemon(true);
			cleanupThread.start();
		}
	}

	/**
	 * This method unregisters inactive microgateways.
	 */
	public static void cleanupMicrogateways() {
		logger.traceString(">>> cleanupMicrogateways <<<");
		try {
			IMicroGatewayRegistrationManager mgr = (IMicroGatewayRegistrationManager) ConfigProvider.getInstance()
					.getBeanProvider().getBean("microGatewayRegistrationManager");
			if (mgr != null) {
				mgr.checkAndCleanupInactiveMicroGateways();
			}
		} catch (Exception ex) {
			// Errors are logged and swallowed so that one failed pass does not end the periodic
			// loop.
			logger.errorStackTrace("cleanupMicrogateways: unexpected exception: ", ex);
		}
	}
}

/*
 * Refreshes the cached monthly invocation count on a schedule, but only when the environment type
 * is free_forever. Callers get the shared instance from inst(), may set the interval, then call
 * init(), which schedules a MeteringMonthlyUsageDetails task. destroy() stops the executor.
 */
package com.zallador.pg.freeforever;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.ISUtilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class - contains scheduler for Metering
 * 
 */
public class FreeForeverScheduler {

	/** Logger facility. */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(FreeForeverScheduler.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);	

	/**
	 * Interval in minutes between refresh runs. A value of 0 means unset and is replaced by 60
	 * when the task is scheduled, so set it before init() for it to take effect.
	 */
	private long freeforeverSchedulerInterval;
	private static final long defaultFFESchedulerInterval = 60;
	private static final long defaultFFESchedulerDelay = 0;

	private ScheduledExecutorService executor;

	/**
	 * Created lazily by the synchronized inst(), so concurrent first calls get one instance.
	 */
	private static FreeForeverScheduler freeForeverScheduler = null;
	
	 ISUtilities isUtilities = (ISUtilities) BeanConfigUtil.getInstance().getBean("isUtilities");

	public long getFreeforeverSchedulerInterval() {
		return freeforeverSchedulerInterval;
	}

	public void setFreeforeverSchedulerInterval(long freeforeverSchedulerInterval) {
		this.freeforeverSchedulerInterval = freeforeverSchedulerInterval;
	}

	public static synchronized FreeForeverScheduler inst() {
		if (freeForeverScheduler == null) {
			freeForeverScheduler = new FreeForeverScheduler();
		}
		return freeForeverScheduler;
	}
	public void init() {
		
		 if ("free_forever".equalsIgnoreCase(isUtilities.getTypeOfEnvironment())) {
			 LOG_RES.logger().infoString(() -> "Type of environment is free_forever");
			scheduleFreeForeverProcessor();
		} else {
			LOG_RES.logger().infoString(() -> "Type of environment is not free_forever");
		}
	}
	private void scheduleFreeForeverProcessor() {
		executor = Executors.newScheduledThreadPool(4);
		if (freeforeverSchedulerInterval == 0) {
			freeforeverSchedulerInterval = defaultFFESchedulerInterval;
		}
			LOG_RES.logger().infoString(() -> "Scheduling  FreeForeverScheduler for every "+freeforeverSchedulerInterval+ "minutes");	
			// The first run starts at once (delay 0). Each later run starts one interval after the
			// previous run finishes, so runs of this task never overlap.
			executor.scheduleWithFixedDelay(new MeteringMonthlyUsageDetails(), defaultFFESchedulerDelay, freeforeverSchedulerInterval,
					TimeUnit.MINUTES);
	}

	/**
	 * Stops further runs. It does nothing when init() did not schedule the task.
	 */
	public void destroy() {
		if (executor != null) {
			executor.shutdown();
		}
	}

}

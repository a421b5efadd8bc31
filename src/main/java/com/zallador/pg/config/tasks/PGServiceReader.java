package com.zallador.pg.config.tasks;

import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a timer task that loads the proxy artifacts at regular intervals.
 */
public class PGServiceReader {

	protected static final PGLoggingResources LOG_RES =
		new PGLoggingResources(PGServiceReader.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);

    protected  final static WmJournalLogger logger  = LOG_RES.logger();
    public static final String BEAN_NAME = "serviceReader";
	/**
	 * The delay between the time the managed component is started and when the task is first run.
	 * specified in milliseconds.
	 */
	long startupDelay = 0;
	/**
	 * The time interval in milliseconds at which the task should be executed.
	 */
	long interval = 0;
    Timer timer;


	/**
	 * Here we start the task at regular intervals. The startup delay
	 * represents the initial startup time for the task. The interval represents
	 * the frequency at which to repeat the task. An interval of 0 does not schedule the task.
	 */
	public void start() {
            // A Timer is created even when interval is 0, so stop always has something to cancel.
            timer = new Timer();
            if ( interval != 0 ) {
            	logger.info("0050.0076", new Object[]{this.getClass().getName(), startupDelay, interval});
                // Both values are in milliseconds. For example, delay 5000 and interval 60000 run
                // the task first after 5 s, then every 60 s. A negative interval makes
                // Timer.schedule throw IllegalArgumentException.
                timer.schedule(new ProxyLoaderTask(), startupDelay, interval);
            } else {
            	logger.debug("0050.0085");
            }
	}
        
        public void stop() {
            if ( timer != null ) {
                try {
                    timer.cancel();
                } finally {
                    // Clearing the field in finally lets stop run repeatedly, even if cancel
                    // fails.
                    timer = null;
                }
            }
        }
        
        public void shutdown() {
            stop();
        }

	public void setStartupDelay(long startupDelay) {
		this.startupDelay = startupDelay;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
	
	class ProxyLoaderTask extends TimerTask {
		/**
		 * The bean is looked up once, when the task is created. If it is null, every run does
		 * nothing.
		 */
		private ProxyLoader proxyLoader = (ProxyLoader)ConfigUtil.getInstance().getBean("proxyLoader");
		@Override
		public void run() {
			if( proxyLoader != null ) {
				// An exception escaping run ends the Timer thread, and no later loads run.
				try {
					proxyLoader.loadProxies();
				} catch (RuntimeException e) {
					// Keep the Timer thread alive; the next scheduled run tries again.
				}
			}
		}
		
	}

}

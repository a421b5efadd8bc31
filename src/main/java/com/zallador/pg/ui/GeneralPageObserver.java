package com.zallador.pg.ui;

import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.SecurityConfigUpdater;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Observable;
import java.util.Observer;

/**
 * The class updates the load balancer URLs, the security configuration and the ports
 * when the relevant fields in the General page of the Admin UI are modified. 
 * The updates are done via the {@link #update(Observable, Object)} method.
 * In order for this to happen, this class should be registered as an observer for IPropertiesManagerWithMessages objects.
 */
public class GeneralPageObserver implements Observer {
	
	static final PGLoggingResources LOG_RES = new PGLoggingResources(GeneralPageObserver.class,
        	PGLoggingResources.LoggingFacility.CORE);
	
	static WmJournalLogger logger = LOG_RES.logger();
	
	private LoadBalancerUpdater lbUpdater = null;
	
	private PortsUpdater portUpdater = null;
	
	private SecurityConfigUpdater secCfgUpdater = null;
	
	public GeneralPageObserver() {
		lbUpdater = new LoadBalancerUpdater();
		portUpdater = new PortsUpdater();
		secCfgUpdater = new SecurityConfigUpdater();
	}

	/**
	 * update must not be called after this, because the updaters are nulled here.
	 */
	public void shutdown() {
		lbUpdater = null;
		portUpdater = null;
		secCfgUpdater = null;
	}

	public void update(Observable o, Object arg) {
		// Only notifications from properties managers are forwarded. The updaters run in order:
		// load balancer, security configuration, ports.
		if (o!=null && (o instanceof IPropertiesManagerWithMessages)) {
			lbUpdater.update(o, arg);
			secCfgUpdater.update(o, arg);
			portUpdater.update(o, arg);
		}
	}
}

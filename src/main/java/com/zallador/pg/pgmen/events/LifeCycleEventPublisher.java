/*
 * Builds one LifeCycleEvent for startup or shutdown and offers it in turn to SNMP, EDA, ES and API
 * Portal publishing. Each channel is gated by its own flag, read from ConfigManager. Only the SNMP
 * path catches PgMenException here and logs it as a warning, so the later channels still run. The
 * EDA, ES and API Portal publishers are called as static methods. Both entry points return true
 * whenever they return normally.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventPublisher;
import com.zallador.pg.pgmen.events.apiportal.APIPortalPublisher;
import com.zallador.pg.pgmen.events.eda.EDAEventPublisher;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.pgmen.events.es.ESClientAdapter;
import com.zallador.pg.pgmen.events.es.ESEventPublisher;
import com.zallador.pg.pgmen.events.snmp.SnmpEventPublisher;

/**
 * This class abstracts the drudgery of sending Startup and Shutdown lifecycle events.
 */
public class LifeCycleEventPublisher {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(LifeCycleEventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	private static final long serialVersionUID = 1L;

	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private LifeCycleEventPublisher() {
	}

	public static boolean startingUp() {
		LOG_RES.logger().info("0205.0021");
		return publishIfAppropriate(LifeCycleEvent.State.STARTED);
	}

	public static boolean shuttingDown() {
		LOG_RES.logger().debug("0205.0022");
		return publishIfAppropriate(LifeCycleEvent.State.STOPPED);
	}

	/**
	 * The event is created once, so every channel receives the same object and the same timestamp.
	 */
	private static boolean publishIfAppropriate(LifeCycleEvent.State inState) {
		LifeCycleEvent evt = new LifeCycleEvent(inState);

		if (isEventPublicationEnabled()) {
			LOG_RES.logger().debug("0205.0025", inState);
			SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
			try {
				publisher.publishIfAppropriate();
			} catch (PgMenException t) {
				LOG_RES.logger().warn("0205.0005", new Object[]{"SNMP", t.getMessage()}, t);
			}
		}
		
		if (isEventPublicationEnabledForEda()) {
			EDAEventPublisher.publishIfAppropriate(evt);
		}
		
		if (isEventPublicationEnabledForES()) {
			ESEventPublisher.publishIfAppropriate(evt);
		}
		
		// Only a disabled API Portal channel logs a message on being skipped; the other channels
		// skip silently.
		if (isEventPublicationEnabledForAPIPortal()) {
			APIPortalEventPublisher.publishIfAppropriate(evt);
		} else {
			LOG_RES.logger().info("0205.0713");
		}
		
		return true;
	}

	/**
	 * Reads the lifecycle flag from the main configuration bean; this flag gates only SNMP
	 * publishing.
	 */
	private static boolean isEventPublicationEnabled() {
		PgMenConfiguration cfg = ConfigManager.inst().getConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();
		LOG_RES.logger().debug("0205.0024", rc);
		return rc;
	}
	
	/**
	 * Like the other checks, this asks ConfigManager on every call rather than caching the flag,
	 * so each event sees the current setting.
	 */
	private static boolean isEventPublicationEnabledForEda() { 
		PgMenEdaConfiguration cfg = ConfigManager.inst().getEdaConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();
		LOG_RES.logger().debug("0205.0712", rc);
		return rc;
	}

	private static boolean isEventPublicationEnabledForES() { 
		ESClientAdapter cfg = ConfigManager.inst().getEsConfigurationBean();
		boolean rc = cfg.isPubLifecycleEventsEnabled();
		LOG_RES.logger().debug("0205.0732", rc);
		return rc;
	}
	
	private static boolean isEventPublicationEnabledForAPIPortal() {
		APIPortalPublisher cfg = ConfigManager.inst().getAPIPortalConfigurationBean();
		boolean rc = cfg.isPubLifecycleEventsEnabled();
		LOG_RES.logger().debug("0205.1109", rc);
		return rc;
	}
}

/*
 * Sends a started or stopped life cycle event to every destination whose configuration enables
 * life cycle publication. Both public entry points delegate to publishIfAppropriate and report
 * true without checking the outcome. That helper first gives the shared gateway details a default
 * source name, builds one event, and then asks each destination's configuration bean, obtained
 * through ConfigManager, whether it wants the event. Each enabled destination's publisher receives
 * that same event object. Custom destinations are picked from the configured custom-destination
 * policy actions.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.config.ConfigManager;
import com.zallador.pg.pgmen.config.PgMenCSConfiguration;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.config.PgMenCustomDestinationConfiguration;
import com.zallador.pg.pgmen.config.PgMenDESConfiguration;
import com.zallador.pg.pgmen.config.PgMenESConfiguration;
import com.zallador.pg.pgmen.config.PgMenJdbcConfiguration;
import com.zallador.pg.pgmen.config.PgMenPortalConfiguration;
import com.zallador.pg.pgmen.config.PgMenSNMPConfiguration;
import com.zallador.pg.pgmen.events.apiportal.APIPortalEventPublisher;
import com.zallador.pg.pgmen.events.custom.CustomDestinationEventPublisher;
import com.zallador.pg.pgmen.events.des.DESEventPublisher;
import com.zallador.pg.pgmen.events.es.ESEventPublisher;
import com.zallador.pg.pgmen.events.gateway.GatewayEventPublisher;
import com.zallador.pg.pgmen.events.jdbc.JdbcEventPublisher;
import com.zallador.pg.pgmen.events.snmp.SnmpEventPublisher;
import com.zallador.pg.utils.BaseUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Publishes PG life cycle events (startup and shutdown) to the destinations
 * whose configuration allows it.
 */
public class LifeCycleEventPublisher {
	private static final long serialVersionUID = 1L;

	/**
	 * Logging resources for this class.
	 */
	protected final static PGLoggingResources LOG_RES = new PGLoggingResources(LifeCycleEventPublisher.class,
			ILoggerProvider.LoggingFacility.MEN_EVENTS);

	/**
	 * Constructor
	 */
	private LifeCycleEventPublisher() {
	}

	/**
	 * Publishes a startup (ready) life cycle event.
	 * 
	 * The event is published only to destinations whose configuration
	 * allows it.
	 */
	public static boolean startingUp() {
		// The result is always true. Any exception thrown by a publisher propagates to the caller
		// instead of being turned into false.
		publishIfAppropriate(PGLifeCycleEvent.State.STARTED);

		return true;
	}

	/**
	 * Publishes a shutdown (disabled) life cycle event.
	 * 
	 * The event is published only to destinations whose configuration
	 * allows it.
	 */
	public static boolean shuttingDown() {
		publishIfAppropriate(PGLifeCycleEvent.State.STOPPED);

		return true;
	}

	/**
	 * Helper method for publishing a life cycle event if the PG configuration allows
	 * 
	 * @param inState
	 *            the life cycle state for which an event should be published
	 */
	private static void publishIfAppropriate(PGLifeCycleEvent.State inState) {
		
		GatewayDetails gatewayDetails = GatewayDetails.getInstance();
		// Blank covers null, empty and whitespace-only values. The default is written into the
		// process-wide GatewayDetails before the event is built, so code that reads the source
		// gateway later sees a non-blank name.
		if(StringUtils.isBlank(gatewayDetails.getSourceGateway())) {
			gatewayDetails.setSourceGateway("APIGateway");
		}
		
		// A single event instance is built and then handed to every enabled destination.
		PGLifeCycleEvent evt = new PGLifeCycleEvent(inState);
		
		if (isEventPublicationEnabled()) {
			GatewayEventPublisher.publishIfAppropriate(evt);
		}
		
		if (isEventPublicationEnabledForAPIPortal()) {
			APIPortalEventPublisher.publishIfAppropriate(evt);
		}
		
		if (isEventPublicationEnabledForJDBC()) {
			JdbcEventPublisher.publishIfAppropriate(evt);
		}
		
		if (isEventPublicationEnabledForES()) {
			ESEventPublisher.publishIfAppropriate(evt);
		}
		
		List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();

		final PgMenCustomDestinationConfiguration cfg = ConfigManager.getCustomDestinationConfigurationBean();
		// The life cycle destinations are chosen from the configured custom-destination policy
		// actions. Their names are passed on below as an array of strings.
		final List<String> destinations = cfg.getLifeCycleEventDestinations(customDestinations);
		
		// Publication to custom destinations happens only when at least one destination name was
		// returned.
		if (isEventPublicationEnabledForCustomDestination(destinations)) {
			CustomDestinationEventPublisher.publishIfAppropriate(evt, destinations.toArray(new String[0]));
		}
		
		if (isEventPublicationEnabledForDES()) {
			DESEventPublisher.publishIfAppropriate(evt);
		}
		// Unlike the static publishers above, SNMP publication uses a new publisher object bound
		// to the event when it is constructed.
		if (isEventPublicationEnabledForSNMP()) {
			final SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
	        publisher.publishIfAppropriate();
		}
		
		// This check does not depend on the SNMP flag, so when both flags are true the event goes
		// through two separate publisher instances.
		if (isEventPublicationEnabledForCS()) {
			SnmpEventPublisher publisher = new SnmpEventPublisher(evt);
	        publisher.publishIfAppropriate();
		}
			
	}

	/**
	 * Helper method determines whether a new life cycle event should be
	 * published to the gateway destination.
	 * 
	 * @return <code>true</code> if PG configuration allows publication of life cycle
	 *         events, <code>false</code> if not
	 */
	private static boolean isEventPublicationEnabled() {
		// Reads the gateway setting through a static getter and, unlike the checks below, logs
		// nothing.
		final PgMenConfiguration cfg = ConfigManager.getConfigurationBean();

		return cfg.isLifeCycleEventPublished();
	}

	private static boolean isEventPublicationEnabledForAPIPortal() {
		PgMenPortalConfiguration cfg = ConfigManager.inst().getPortalConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.1109", new Boolean[] { rc });
		return rc;
	}
	
	private static boolean isEventPublicationEnabledForJDBC() {
		PgMenJdbcConfiguration cfg = ConfigManager.inst().getJdbcConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.1114", new Boolean[] { rc });
		return rc;
	}
	
	
	private static boolean isEventPublicationEnabledForES() {
		final PgMenESConfiguration cfg = ConfigManager.getESConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.0732", new Boolean[] { rc });

		return rc;
	}
	
	private static boolean isEventPublicationEnabledForCustomDestination(List<String> destinations) {
		// Custom publication is enabled only when the list is non-empty. The list itself is logged
		// along with the flag so the chosen destinations can be seen.
		final boolean rc = !destinations.isEmpty();

		LOG_RES.logger().debug("0205.0745", new Boolean[] { rc });
		LOG_RES.logger().debugString(() -> "Life Cycle event publication to custom destinations " + destinations);
		return rc;
	}
	private static boolean isEventPublicationEnabledForDES() {
		final PgMenDESConfiguration cfg = ConfigManager.inst().getDESConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.0732", new Boolean[] { rc });

		return rc;
	}
	
	private static boolean isEventPublicationEnabledForSNMP() {
		final PgMenSNMPConfiguration cfg = ConfigManager.inst().getSNMPConfigurationBean();
		boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.0732", new Boolean[] { rc });

		return rc;
	}
	
	private static boolean isEventPublicationEnabledForCS() {
		final PgMenCSConfiguration cfg = ConfigManager.inst().getCSConfigurationBean();
		final boolean rc = cfg.isLifeCycleEventPublished();

		LOG_RES.logger().debug("0205.0732", new Boolean[] { rc });

		return rc;
	}


}

/*
 * Routes one DCEvent to SNMP-style destinations through the EventPublisher singleton. The
 * constructor stores the event, and publishIfAppropriate then asks the publisher whether a sender
 * is registered for the CENTRASITE destination type and, separately, for the SNMP type. For each
 * registered type it logs the event type at debug level and publishes the event with the matching
 * shared config object, so one event can reach both, one or neither destination.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.CentraSiteConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SnmpConfig;

public class SnmpEventPublisher {
	
	protected static final PGLoggingResources LOG_RES = 
    		new PGLoggingResources(SnmpEventPublisher.class, 
    			ILoggerProvider.LoggingFacility.MEN_EVENTS);

	private static final long serialVersionUID = 1L;
	public static final String CS_SNMP_BEAN_ID = "SnmpCentraSiteSender";
	public static final String OTHER_SNMP_BEAN_ID = "Snmp3rdPartySender";
	/**
	 * These config instances are static, so every publisher hands the same two objects to
	 * EventPublisher.publish.
	 */
	public static final CentraSiteConfig CS_SNMP_DEST_CNF = new CentraSiteConfig(); 
	public static final SnmpConfig OTHER_SNMP_DEST_CNF = new SnmpConfig();
	public static final DestinationConfigType CS_DEST_TYPE = DestinationConfigType.CENTRASITE;
	public static final DestinationConfigType OTHER_DEST_TYPE = DestinationConfigType.SNMP;

	private DCEvent event; 
	
	public SnmpEventPublisher(DCEvent inEvent) {
		event = inEvent;
	}

	public void publishIfAppropriate() {
		EventPublisher inst = EventPublisher.inst();
		if (shouldPublishEventToCs()) {
			LOG_RES.logger().debug(
                    "0205.0028",
                    new Object[] {
                        event.getEventType()
                    }
					);
			inst.publish(event, CS_SNMP_DEST_CNF);
		}
		
		// Not an else branch: the third-party check runs even after a CentraSite publish.
		if (shouldPublishEventTo3rdParty()) {
			LOG_RES.logger().debug(
                    "0205.0029",
                    new Object[] {
                        event.getEventType()
                    }
					);
			inst.publish(event, OTHER_SNMP_DEST_CNF);
		}
	}

	private static boolean shouldPublishEventToCs() {
		return EventPublisher.inst().isSenderRegisteredFor(CS_DEST_TYPE);
	}

	private static boolean shouldPublishEventTo3rdParty() {
		return EventPublisher.inst().isSenderRegisteredFor(OTHER_DEST_TYPE);
	}
}

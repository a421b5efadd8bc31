/*
 * Decides which SNMP destinations one event goes to and hands it to the shared EventPublisher once
 * for each. The constructor stores the event, and publishIfAppropriate asks the publisher
 * separately whether a sender is registered for the CENTRASITE type and for the SNMP type,
 * publishing with the matching static config object on each yes. The config objects are static, so
 * every instance passes the same two objects.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.CentraSiteConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.SnmpConfig;
import com.zallador.pg.util.ConfigUtil;

public class SnmpEventPublisher
{
	protected static final PGLoggingResources LOG_RES =  new PGLoggingResources(SnmpEventPublisher.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);

	private static final long serialVersionUID = 1L;

	public static final String CS_SNMP_BEAN_ID = "SnmpCentraSiteSender";
	public static final String OTHER_SNMP_BEAN_ID = "Snmp3rdPartySender";

	/**
	 * One instance shared by every publisher and passed as the destination argument on each
	 * CentraSite publish; OTHER_SNMP_DEST_CNF plays the same role for third-party publishes.
	 */
	public static final CentraSiteConfig CS_SNMP_DEST_CNF = new CentraSiteConfig();

	public static final SnmpConfig OTHER_SNMP_DEST_CNF = new SnmpConfig();

	public static final DestinationConfigType CS_DEST_TYPE = DestinationConfigType.CENTRASITE;

	public static final DestinationConfigType OTHER_DEST_TYPE = DestinationConfigType.SNMP;


	/**
	 * Set only in the constructor; publishIfAppropriate calls getEventType on it before
	 * publishing, so a null event fails as soon as either sender is registered.
	 */
	private DCEvent event;

	public SnmpEventPublisher(DCEvent inEvent)
	{
		event = inEvent;
	}

	public void publishIfAppropriate() {
		// CS is configured to receive SNMP events so send the event to it
		if (shouldPublishEventToCs()) {
			LOG_RES.logger().debug("0205.0028", event.getEventType());
			EventPublisher.inst().publish(event, CS_SNMP_DEST_CNF);
		}
		// A third-party SNMP sender is registered so send the event to it as well.
		// The two checks are independent so both destinations may receive the event.
		if (shouldPublishEventTo3rdParty()) {
			LOG_RES.logger().debug("0205.0029", event.getEventType());
			EventPublisher.inst().publish(event, OTHER_SNMP_DEST_CNF);
		}
	}

	/**
	 * The registry is queried on every call rather than cached, so each publish sees the senders
	 * registered at that moment.
	 */
	private static boolean shouldPublishEventToCs() {
		return EventPublisher.inst().isSenderRegisteredFor(CS_DEST_TYPE);
	}

	private static boolean shouldPublishEventTo3rdParty() {
		return EventPublisher.inst().isSenderRegisteredFor(OTHER_DEST_TYPE);
	}

	/**
	 * Returns true only when ConfigUtil yields a non-null bean for the id, such as one of the two
	 * bean id constants above.
	 */
	private static boolean isBeanConfigured(String inBeanId) {
		ConfigUtil beanHelper = ConfigUtil.getInstance();
		Object bean = beanHelper.getBean(inBeanId);
		return (bean != null);
	}

}

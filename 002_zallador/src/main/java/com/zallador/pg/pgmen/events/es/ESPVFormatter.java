/*
 * Turns a policy violation event into an ESEvent tagged with the PolicyViolation type and the
 * configured ES type name, filled through makePVEvent; other event types are logged and give null.
 */
package com.zallador.pg.pgmen.events.es;

import com.zallador.apigateway.api.model.event.PolicyViolationEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class ESPVFormatter extends ESBaseFormatter {
	public static final String BEAN_NAME = "ESPVFormatter";

	/**
	 * Ctor
	 */
	public ESPVFormatter() {
		super(DestinationConfigType.ELASTICSEARCH, EventType.PolicyViolation);
	}

	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) {
		ESEvent esEvent = null;

		if (inEvent instanceof PGPolicyViolationEvent) {
			// Unlike the other makers, makePVEvent writes empty strings, not null, for the
			// sourceGateway fields when no GatewayDetails instance exists.
			esEvent = makePVEvent((PGPolicyViolationEvent) inEvent,
					new ESEvent(EventType.PolicyViolation, getTypeName()));
		} else {
			LOG_RES.logger().error("0205.0727", new Object[]{PolicyViolationEvent.class.getName(),
					inEvent});
		}

		return esEvent;
	}
}

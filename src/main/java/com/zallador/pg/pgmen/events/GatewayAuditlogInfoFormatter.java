/*
 * Copies an audit log event into a GatewayAuditlogEvent for the gateway audit log destination.
 * Along with the user, action, message, object, status and payload, it adds a fresh random ID, a
 * fixed "Audit log" event type, and source gateway details from the shared GatewayDetails. Any
 * other event type is logged and rejected.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.event.GatewayAuditlogEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.UUID;

public class GatewayAuditlogInfoFormatter extends BaseEventFormatter implements IEventFormatter {

	public static final String GATEWAY_AUDITLOG_FORMATTER_BEAN_NAME = "GatewayAuditlogInfoFormatter";

	/**
	 * constructor
	 * 
	 */
	public GatewayAuditlogInfoFormatter() {
		super(DestinationConfigType.GATEWAY_AUDITLOG, EventType.GatewayAuditLogEvent);
	}


	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws Exception {
		GatewayAuditlogEvent event = new GatewayAuditlogEvent();

		if (inEvent instanceof AuditlogEvent) {
			AuditlogEvent auditlogEvent = (AuditlogEvent) inEvent;

			event.setUser(auditlogEvent.getUser());
			event.setAction(auditlogEvent.getAction());
			event.setMessage(auditlogEvent.getMessage());
			event.setObject(auditlogEvent.getObject());
			event.setClientIPAddress(auditlogEvent.getClientIPAddress());
			event.setSourceMachine(auditlogEvent.getSourceMachine());
			// The object type is stored by its name, and the creation date as the value returned
			// by getTime(). A null object type or creation date makes one of these calls throw a
			// NullPointerException.
			event.setObjectType(auditlogEvent.getObjectType().name());
			event.setCreationDate(auditlogEvent.getCreationDate().getTime());
			event.setSourceMachine(auditlogEvent.getSourceMachine());
			event.setStatus(auditlogEvent.getStatus());
			event.setPayload(auditlogEvent.getPayload());
			// A new random ID is generated on every call, so formatting the same event twice gives
			// two records with different IDs.
			event.setId(UUID.randomUUID().toString());
			event.setEventType("Audit log");
			
			// When no GatewayDetails instance exists, the source gateway fields are left null.
			event.setSourceGateway(
					GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGateway() : null);
			event.setSourceGatewayDetails(
					GatewayDetails.getInstance() != null ? GatewayDetails.getInstance().getSourceGatewayDetails()
							: null);

		} else {
			// Unlike the other formatters, this rejection uses message key 0005.0077.
			final Object[] params = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0005.0077", params);
			throw new PgMenException(getBundleName(), "0005.0077", params, CLASS_LOADER);

		}

		return event;
	}

}

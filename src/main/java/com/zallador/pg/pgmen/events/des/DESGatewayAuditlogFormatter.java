/*
 * Converts gateway audit-log events into DES events of the audit-log type. format accepts only
 * AuditlogEvent, and makeEvent fills the top-level builder and embeds a designtime event carrying
 * creation date and status, built by getAbstractEvent. Unlike the error and monitor formatters, no
 * API or application event is nested and no timestamp fallback is applied. Inputs of other classes
 * are logged and produce null.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class DESGatewayAuditlogFormatter extends DESBaseFormatter implements IEventFormatter {

	public static final String BEAN_NAME = "DESGatewayAuditlogFormatter";
	private boolean includeCollectionKey = false;
	
	protected DESGatewayAuditlogFormatter() {
		super(DestinationConfigType.DES, EventType.GatewayAuditLogEvent);
	}

   /**
    *@inheritDoc - Formatting for Audit log Events going to DES
    */
	public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {
		
		DESEvent esEvent = null;
		
		if (inEvent instanceof AuditlogEvent) {
			esEvent = makeEvent((AuditlogEvent)inEvent);
		} else {
			LOG_RES.logger().error("0205.0735", new Object[]{AuditlogEvent.class.getName(), inEvent});
		}

		return esEvent;
	}

	private DESEvent makeEvent(AuditlogEvent auditlogEventEvent) {
		
		DESEvent desEvent = new DESEvent(EventType.GatewayAuditLogEvent, getTypeName());
		com.zallador.events.Event auditDESEvent= null;
		
		try {
				
			EventBuilder orderBuilder = getEventType(auditlogEventType).createEventBuilder();
			// objectType stores the enum constant's name, so renaming a constant changes the
			// stored value; event is the nested designtime event, and the other values are strings
			// normalized to empty when absent.
			auditDESEvent = orderBuilder.setValue("event", getAbstractEvent(auditlogEventEvent))
						  .setValue("objectType", formatValueForField(auditlogEventEvent.getObjectType().name()))
						  .setValue("action", formatValueForField(auditlogEventEvent.getAction()))
						  .setValue("object", formatValueForField(auditlogEventEvent.getObject()))
						  .setValue("message", formatValueForField(auditlogEventEvent.getMessage()))
						  .setValue("user", formatValueForField(auditlogEventEvent.getUser()))
						  .setValue("sourceMachine", formatValueForField(auditlogEventEvent.getSourceMachine()))
						  .setValue("clientIPAddress", formatValueForField(auditlogEventEvent.getClientIPAddress()))
						  .setValue("payload", formatValueForField(auditlogEventEvent.getPayload()))
						.build(); 
			
			desEvent.setDESEvent(auditDESEvent);
		} catch (EventException ee) {
			LOG_RES.logger().error("0205.0738", new Object[]{ee.getMessage()}, ee);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{ee.getMessage()}, ee, CLASS_LOADER);
		}

		return desEvent;	
		
	}

	/**
	 * Builds the nested designtime event; creationDate is passed as returned, without the
	 * empty-string normalization applied to status or the current-time fallback the other
	 * formatters use. The result is stored in the inherited apiEvent field, the same field
	 * getAPIEvent writes.
	 */
	protected com.zallador.events.Event getAbstractEvent(AuditlogEvent event) {
		try {
			EventBuilder apiBuilder = getEventType(designtimeEventType).createEventBuilder();
			apiEvent = apiBuilder.setValue("creationDate", event.getCreationDate())
				.setValue("status", formatValueForField(event.getStatus()))
				.build();
			
		} catch (EventException e) {
			LOG_RES.logger().error("0205.0738", new Object[]{e.getMessage()}, e);
			throw new PgMenException(getBundleName(), "0205.0738", new Object[]{e.getMessage()}, e, CLASS_LOADER);
		} 
		return apiEvent;		
	}

	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}
}

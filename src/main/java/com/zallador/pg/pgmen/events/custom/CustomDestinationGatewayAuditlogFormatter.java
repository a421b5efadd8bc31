/*
 * Turns a gateway audit log event into a CustomDestinationEvent for the custom destination type.
 * format() accepts only AuditlogEvent instances. It builds an event tagged GatewayAuditLogEvent
 * with this formatter's type name, lets the inherited makeAuditLogEvent fill it, and then attaches
 * the policy action ids taken from the destination config.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.AuditlogEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationGatewayAuditlogFormatter extends CustomDestinationGatewayBaseFormatter
{
	public static final String BEAN_NAME = "CustomDestinationGatewayAuditlogFormatter";

	
	private boolean includeCollectionKey = false;

	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

	protected CustomDestinationGatewayAuditlogFormatter()
	{
		super(DestinationConfigType.CUSTOM, EventType.GatewayAuditLogEvent);
	}

	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg)
		throws Exception
	{
		if (inEvent instanceof AuditlogEvent)
		{
			AuditlogEvent auditlogEvent = (AuditlogEvent) inEvent;

			CustomDestinationEvent customDestinationEvent =
				new CustomDestinationEvent(EventType.GatewayAuditLogEvent, getTypeName(), null, null);
			
			makeAuditLogEvent(auditlogEvent, customDestinationEvent);
			customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
			return customDestinationEvent;
		}
		else
		{
			// Any other event, including null, is logged under message key 0205.0741 with the
			// expected class name and the actual event. The method then returns null instead of
			// throwing.
			LOG_RES.logger().error("0205.0741", new Object[]{AuditlogEvent.class.getName(), inEvent});
		}
		return null;
	}
}

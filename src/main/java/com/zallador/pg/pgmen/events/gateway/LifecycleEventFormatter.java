/*
 * Turns a lifecycle event into the API Gateway LifecycleEvent model for the gateway destination.
 * It copies the event type, creation time and formatted lifecycle state, and takes the source
 * gateway from the GatewayDetails singleton.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.event.LifecycleEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class LifecycleEventFormatter extends GatewayBaseFormatter
{
	public static final String BEAN_NAME="LifecycleEventFormatter";

	protected LifecycleEventFormatter()
	{
		super(DestinationConfigType.GATEWAY,EventType.Lifecycle);
	}

	/**
	 * Convert a lifecycle event to the API Gateway LifecycleEvent model.
	 */
	public Serializable format(Event inEvent, DestinationConfig inCfg)
	{
		// Casting through Object lets the compiler accept the conversion, but an input that is not
		// a PGLifeCycleEvent still fails at run time.
		return makeEvent((PGLifeCycleEvent) (Object) inEvent);
	}

	private LifecycleEvent makeEvent(PGLifeCycleEvent lcEvent) 
	{

		LifecycleEvent event = new LifecycleEvent();

		String eventType = lcEvent.getEventType().toString();
		// A missing timestamp falls back to the current time, in epoch milliseconds.
		long ts = (lcEvent.getTimestamp() == null) ? System.currentTimeMillis() :
			lcEvent.getTimestamp().getTimeInMillis();

		event.setEventType(eventType);
		event.setCreationDate(ts);
		
		event.setGatewayStatus(formatValueForField(lcEvent.getLifeCycleState().toString()));
		// Without a GatewayDetails instance, both source gateway fields stay null.
		event.setSourceGateway(GatewayDetails.getInstance()!= null?GatewayDetails.getInstance().getSourceGateway():null);
		event.setSourceGatewayDetails(GatewayDetails.getInstance()!= null?GatewayDetails.getInstance().getSourceGatewayDetails():null);
		return event;
	}
	
}

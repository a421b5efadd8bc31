/*
 * Turns a PGLifeCycleEvent into a Lifecycle CustomDestinationEvent, using the same steps as the
 * audit log formatter. It builds the event with the type name, fills it through
 * makeLifeCycleEvent, and then attaches the config's policy action ids.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationLifecycleFormatter extends CustomDestinationGatewayBaseFormatter
{
	public static final String BEAN_NAME = "CustomDestinationLifecycleFormatter";

	/**
	 * The constructor is protected and binds the formatter to CUSTOM destinations and Lifecycle
	 * events.
	 */
	protected CustomDestinationLifecycleFormatter()
	{
		super(DestinationConfigType.CUSTOM, EventType.Lifecycle);
	}

	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg)
	{
		if (inEvent instanceof PGLifeCycleEvent)
		{
			PGLifeCycleEvent lifeCycleEvent = (PGLifeCycleEvent) inEvent;

			CustomDestinationEvent customDestinationEvent =
				new CustomDestinationEvent(EventType.Lifecycle, getTypeName(), null, null);

			makeLifeCycleEvent(lifeCycleEvent, customDestinationEvent);
			customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
			return customDestinationEvent;
		}
		else
		{
			// Other event types, and null, are logged under key 0205.0741 and give a null result.
			LOG_RES.logger().error("0205.0741", new Object[]{PGLifeCycleEvent.class.getName(), inEvent});
		}
		return null;
	}
}

/*
 * Turns performance-data events into CustomDestinationEvent objects: format builds the event,
 * passes it and the cast input to the inherited makePerfMetricsEvent, then attaches policy action
 * ids from the destination config.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PerfDataEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Formats performance metrics events for custom destinations.
 */
public class CustomDestinationPerfMetricsFormatter extends CustomDestinationGatewayBaseFormatter
{
	public static final String BEAN_NAME = "CustomDestinationPerfMetricsFormatter";

	protected CustomDestinationPerfMetricsFormatter()
	{
		// Binds this formatter to the CUSTOM destination type and the PerformanceData event type
		// through the base formatter.
		super(DestinationConfigType.CUSTOM, EventType.PerformanceData);
	}

	/**
	 * Anything other than a PerfDataEvent is logged as an error and yields null.
	 */
	@Override
	public Serializable format(Event inEvent, DestinationConfig inCfg)
	{
		if (inEvent instanceof PerfDataEvent)
		{
			CustomDestinationEvent customDestinationEvent =
				new CustomDestinationEvent(EventType.PerformanceData, getTypeName(), null, null);
			makePerfMetricsEvent((PerfDataEvent) inEvent, customDestinationEvent);
			// Policy action ids come from inCfg rather than the event, and are set after
			// makePerfMetricsEvent has run.
			customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
			return customDestinationEvent;
		}
		else
		{
			// A null inEvent also ends up here, since instanceof is false for null; the log entry
			// records the expected class name and the rejected event.
			LOG_RES.logger().error("0205.0741", new Object[]{PerfDataEvent.class.getName(), inEvent});
		}
		return null;
	}
	
	/**
	 * Defaults to false until the setter is called.
	 */
	private boolean includeCollectionKey = false;
	
	public boolean isIncludeCollectionKey() {
		return includeCollectionKey;
	}

	public void setIncludeCollectionKey(boolean includeCollectionKey) {
		this.includeCollectionKey = includeCollectionKey;
	}

}

package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Formatter for lifecycle events to a format suitable for APIPortal. 
 */
public class APIPortalLifecycleFormatter
	  extends APIPortalBaseFormatter
	{    		
		//Bean name reference.
		public static final String BEAN_NAME = "APIPortalLifecycleFormatter";		
		protected APIPortalLifecycleFormatter() {
			super(DestinationConfigType.APIPORTAL, EventType.Lifecycle);
		}
		
		/**
		 * Formats PGE Lifecycle Events to APIPortal Lifecycle Events.
		 *
		 * @param inEvent		Instance of LifeCycleEvent
		 * @param inCfg  Destination config
		 * @return The instance of APIPortalEvent, or null if the event is not a LifeCycleEvent.
		 * @throws PgMenException
		 */
		public Serializable format(DCEvent inEvent,	DestinationConfig inCfg) throws PgMenException {
		    APIPortalEvent apiportalEvent = null;
			if (inEvent instanceof LifeCycleEvent) {
			    apiportalEvent = makeEvent((LifeCycleEvent)inEvent);            	            	        
			}
			else {
				LOG_RES.logger().error("0205.1105", new Object[] { LifeCycleEvent.class.getName(), inEvent });                        
			}
			
			return apiportalEvent;
		}
		
		/*
		 * Creates a new instance of APIPortal Event, from the passed in PG Lifecycle event datum.
		 */
		private APIPortalEvent makeEvent(LifeCycleEvent lcEvent){      
			// Lifecycle events carry status and description in place of the API and consumer
			// fields of error events.
			APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Lifecycle, getTypeName());
		
			apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
			apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
            // Falls back to the current time when the event has no timestamp. The value is sent as
            // epoch milliseconds.
            long ts = lcEvent.getTimestamp()==null? System.currentTimeMillis():lcEvent.getTimestamp().getTimeInMillis(); 
			apiportalEvent.addField("creationDate", ts);
											
			// getLifeCycleState() must not be null; toString() is called on it before the
			// empty-value check.
			apiportalEvent.addField("eventStatus", formatValueForField(lcEvent.getLifeCycleState().toString()));
			apiportalEvent.addField("eventDesc", formatValueForField(lcEvent.getDescription()));
			
			return apiportalEvent;
		}    
		
	}

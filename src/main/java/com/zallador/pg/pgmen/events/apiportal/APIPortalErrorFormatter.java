package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;

/**
 * Formatter for error events to a format suitable for APIPortal. 
 *
 */
public class APIPortalErrorFormatter
	  extends APIPortalBaseFormatter
	{    		
		//Bean name reference.
		public static final String BEAN_NAME = "APIPortalErrorFormatter";
		
		protected APIPortalErrorFormatter() {
			super(DestinationConfigType.APIPORTAL, EventType.Error);
		}
		
		/**
		 * Formats PGE Error Events to APIPortal Error Events.
		 *
		 * @param inEvent		Instance of ErrorEvent
		 * @param inCfg  Destination config
		 * @return The instance of APIPortalEvent, or null if the event is not an ErrorEvent.
		 * @throws PgMenException
		 */
		public Serializable format(DCEvent inEvent,	DestinationConfig inCfg) throws PgMenException {
		    APIPortalEvent apiportalEvent = null;
			// Any other event type is logged and gives null, which the sender rejects in onSend.
			if (inEvent instanceof ErrorEvent) {
				apiportalEvent = makeEvent((ErrorEvent)inEvent);            	            	        
			}
			else {
				LOG_RES.logger().error("0205.1105", new Object[] { ErrorEvent.class.getName(), inEvent });                        
			}
			
			return apiportalEvent;
		}
		
		/*
		 * Creates a new instance of APIPortal Event, from the passed in PG Error event datum.
		 */
		private APIPortalEvent makeEvent(ErrorEvent errEvent){      
			APIPortalEvent apiportalEvent = new APIPortalEvent(EventType.Error, getTypeName());
		
			// The event type comes from the type name configured through setTypeName; if none is
			// set it becomes "".
			apiportalEvent.addField("eventType", formatValueForField(apiportalEvent.getTypeName()));
			apiportalEvent.addField("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()));
            // Falls back to the current time when the event has no timestamp. The value is sent as
            // epoch milliseconds, not as formatted text.
            long ts = errEvent.getTimestamp()==null? System.currentTimeMillis():errEvent.getTimestamp().getTimeInMillis(); 
			apiportalEvent.addField("creationDate", ts);
											
			// Null is turned into "" before the UDDI prefix is stripped.
			apiportalEvent.addField("apiId", CollectionUtils.removeUddiPrefix(formatValueForField(errEvent.getServiceKey())));
			apiportalEvent.addField("apiName", formatValueForField(errEvent.getServiceName()));
			apiportalEvent.addField("apiVersion", formatValueForField(errEvent.getServiceVersion()));
						
            apiportalEvent.addField("operationName", formatValueForField(errEvent.getOperationName()));
            apiportalEvent.addField("consumerName", formatValueForField(formatConsumer(errEvent.getConsumerName())));
            apiportalEvent.addField("consumerIp", formatValueForField(errEvent.getConsumerIP()));
			apiportalEvent.addField("sessionId", formatValueForField(errEvent.getSessionId()));
			
			apiportalEvent.addField("errorDesc", formatValueForField(errEvent.getDescription()));
			// The ID lookup uses the raw consumer name, not the trimmed value sent in
			// consumerName.
			apiportalEvent.addField("consumerId", formatValueForField(getConsumerId(errEvent.getConsumerName())));

			return apiportalEvent;
		}    
		
	}

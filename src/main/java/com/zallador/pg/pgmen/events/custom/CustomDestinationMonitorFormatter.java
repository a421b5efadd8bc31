/*
 * Formats monitor events for the custom destination: the ES base fills the monitor fields of a new
 * CustomDestinationEvent, and the policy action ids from the config are attached to the object it
 * returns.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationMonitorFormatter extends CustomDestinationBaseFormatter {

    public static final String BEAN_NAME = "CustomDestinationMonitorFormatter";

    private boolean includeCollectionKey = false;

    public CustomDestinationMonitorFormatter() {
        super(DestinationConfigType.CUSTOM, EventType.Monitor);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {

        if (inEvent instanceof PGMonitorEvent) {
            PGMonitorEvent monitorEvent = (PGMonitorEvent) inEvent;
            CustomDestinationEvent customDestinationEvent = new CustomDestinationEvent(EventType.Monitor, getTypeName(), monitorEvent.getApiId(), monitorEvent.getApiVersion());
            // Unlike the other formatters, this keeps the object returned by makeMonitorEvent; the
            // cast throws ClassCastException if that object is not a CustomDestinationEvent.
            customDestinationEvent = (CustomDestinationEvent) makeMonitorEvent(monitorEvent, customDestinationEvent);
            // The ids go on the returned object, so they are present even if it is not the
            // instance passed in.
            customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
            return customDestinationEvent;
        } else {
            // A non-monitor event is logged under the shared message key with the expected class
            // name, and format returns null.
            LOG_RES.logger().error("0205.0741", PGMonitorEvent.class.getName(), inEvent);
        }
        return null;
    }

    public boolean isIncludeCollectionKey() {

        return includeCollectionKey;
    }

    public void setIncludeCollectionKey(boolean includeCollectionKey) {

        this.includeCollectionKey = includeCollectionKey;
    }
}

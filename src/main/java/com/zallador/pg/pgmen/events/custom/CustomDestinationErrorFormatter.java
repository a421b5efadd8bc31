/*
 * Turns an error event into a CustomDestinationEvent: the ES base copies the error fields into it,
 * and the policy action ids from the config are attached last.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationErrorFormatter extends CustomDestinationBaseFormatter {

    public static final String BEAN_NAME = "CustomDestinationErrorFormatter";

    public CustomDestinationErrorFormatter() {
        super(DestinationConfigType.CUSTOM, EventType.Error);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {
        if (inEvent instanceof PGErrorEvent) {
            PGErrorEvent pgErrorEvent = (PGErrorEvent) inEvent;
            // The API id and version of the error event seed the ServiceInvokeEvent held by the
            // new event.
            final CustomDestinationEvent customDestinationEvent = new CustomDestinationEvent(EventType.Error, getTypeName(),
                    pgErrorEvent.getApiId(), pgErrorEvent.getApiVersion());
            makeErrorEvent(pgErrorEvent, customDestinationEvent);
            // A config that is not a CustomDestinationConfig leaves the ids null.
            customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
            return customDestinationEvent;
        } else {
            // Any other event type is logged with the expected class name, and format returns
            // null.
            LOG_RES.logger().error("0205.0741", PGErrorEvent.class.getName(), inEvent);
        }
        return null;
    }
}

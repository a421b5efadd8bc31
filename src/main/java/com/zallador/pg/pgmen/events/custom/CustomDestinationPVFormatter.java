/*
 * Formats policy-violation events for the custom destination: the ES base fills the violation
 * fields of a new CustomDestinationEvent, then the policy action ids from the config are attached.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationPVFormatter extends CustomDestinationBaseFormatter {

    public static final String BEAN_NAME = "CustomDestinationPVFormatter";

    public CustomDestinationPVFormatter() {
        super(DestinationConfigType.CUSTOM, EventType.PolicyViolation);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws RuntimeException {
        if (inEvent instanceof PGPolicyViolationEvent) {
            PGPolicyViolationEvent pgPVEvent = (PGPolicyViolationEvent) inEvent;
            // The API id and version come from the violation event and build the event's
            // ServiceInvokeEvent.
            CustomDestinationEvent customDestinationEvent = new CustomDestinationEvent(EventType.PolicyViolation, getTypeName(),
                    pgPVEvent.getApiId(), pgPVEvent.getApiVersion());
            makePVEvent(pgPVEvent, customDestinationEvent);
            customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
            return customDestinationEvent;
        } else {
            // A non-violation event is logged with the expected class name and null is returned.
            LOG_RES.logger().error("0205.0741", PGPolicyViolationEvent.class.getName(), inEvent);
            return null;
        }
    }
}

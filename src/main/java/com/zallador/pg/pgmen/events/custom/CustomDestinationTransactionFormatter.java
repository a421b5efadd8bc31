/*
 * Formats transaction events for the custom destination: the ES base fills the transaction fields
 * of a new CustomDestinationEvent, then the policy action ids from the config are attached.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CustomDestinationTransactionFormatter extends CustomDestinationBaseFormatter {

    public static final String BEAN_NAME = "CustomDestinationTransactionFormatter";

    public CustomDestinationTransactionFormatter() {
        super(DestinationConfigType.CUSTOM, EventType.Transactional);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {
        if (inEvent instanceof PGTransactionEvent) {
            PGTransactionEvent pgTxnEvent = (PGTransactionEvent) inEvent;
            CustomDestinationEvent customDestinationEvent = new CustomDestinationEvent(EventType.Transactional, getTypeName(),
                    pgTxnEvent.getApiId(), pgTxnEvent.getApiVersion());
            // Only this formatter passes the config to the ES base as well, besides using it for
            // the ids.
            makeTransactionEvent(pgTxnEvent, inCfg, customDestinationEvent);
            customDestinationEvent.setPolicyActionIds(extractPolicyActionIds(inCfg));
            return customDestinationEvent;
        } else {
            // A non-transaction event is logged with the expected class name, and format returns
            // null.
            LOG_RES.logger().error("0205.0741", PGTransactionEvent.class.getName(), inEvent);
        }
        return null;
    }
}

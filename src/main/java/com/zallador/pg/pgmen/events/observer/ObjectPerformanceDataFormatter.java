package com.zallador.pg.pgmen.events.observer;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.ObjectDestinationConfig;

import java.io.Serializable;

/**
 * A formatter for PerformanceData events destined for containing application objects.
 */
public class ObjectPerformanceDataFormatter extends BaseEventFormatter {

    /**
     * Construct a formatter.
     */
    protected ObjectPerformanceDataFormatter() {
        // Handles PerformanceData events for OBJECT destinations.
        super(DestinationConfigType.OBJECT, EventType.PerformanceData);
    }

    /**
     * @throws PgMenException
     * @see com.zallador.pg.pgmen.events.BaseEventFormatter#format(com.zallador.pg.pgmen.events.DCEvent,
     *      com.zallador.pg.pgmen.policy.config.DestinationConfig)
     */
    @Override
    public Serializable format(DCEvent inEvent, DestinationConfig inCfg) throws PgMenException {
        // Return the new format
        if (inCfg instanceof ObjectDestinationConfig) {
            ObjectDestinationConfig objDestCfg = (ObjectDestinationConfig) inCfg;

            // Wrap the event in a message which notifies the callback
            ObserverMessage obsMsg = new ObserverMessage();
            // The callback must not be null, because Observable.addObserver throws a
            // NullPointerException for null.
            obsMsg.addObserver(objDestCfg.getCallback());
            // setEvent marks the message as changed. Without that, notifyObservers would call no
            // observer.
            obsMsg.setEvent(inEvent);

            return obsMsg;
        } else {
            // Any other config gets the bare event back, and ObjectEventSender drops it because it
            // only delivers ObserverMessage content.
            return inEvent;
        }
    }
}

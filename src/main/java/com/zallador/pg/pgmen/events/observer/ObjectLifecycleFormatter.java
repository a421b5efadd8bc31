package com.zallador.pg.pgmen.events.observer;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.BaseEventFormatter;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.ObjectDestinationConfig;

import java.io.Serializable;
import java.util.Observer;

/**
 * A formatter for Lifecycle events destined for containing application objects.
 */
public class ObjectLifecycleFormatter extends BaseEventFormatter {

    /**
     * Construct a formatter.
     */
    protected ObjectLifecycleFormatter() {
        // Handles Lifecycle events for OBJECT destinations.
        super(DestinationConfigType.OBJECT, EventType.Lifecycle);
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
            // The config may carry no callback. In that case the message has no observers, and
            // sending it notifies nobody. Observable.addObserver would throw a
            // NullPointerException for null.
            Observer callback = objDestCfg.getCallback();
            // Only add callback if available
            if (callback != null) {
                obsMsg.addObserver(callback);
            }

            // setEvent marks the message as changed, which notifyObservers needs before it calls
            // any observer.
            obsMsg.setEvent(inEvent);

            return obsMsg;
        } else {
            // Any other config gets the bare event back, which ObjectEventSender ignores.
            return inEvent;
        }
    }
}

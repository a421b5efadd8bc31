package com.zallador.pg.pgmen.events.observer;

import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Send event to a containing Java object.
 * 
 */
public class ObjectEventSender extends EventSender {

    /**
     * Constructor for Event Sender.
     */
    public ObjectEventSender() {
        super();
        setDestinationConfigType(DestinationConfigType.OBJECT);
    }

    @Override
    protected void onInit() throws Exception {
        // There is nothing to open, so the sender is active as soon as it is initialised.
        setActive(true);
    }

    @Override
    protected void onDestroy() throws Exception {
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        // Sending an event means the update of every observer added to the message is called

        if (eventContent instanceof ObserverMessage) {
            // notifyObservers calls each observer's update on this thread and then clears the
            // changed flag, so resending the same message reaches nobody. Content of any other
            // type is dropped without error.
            ObserverMessage obsMsg = (ObserverMessage) eventContent;
            // Call the update method of the observers
            obsMsg.notifyObservers(obsMsg.getEvent());
        }
    }
}

package com.zallador.pg.pgmen.events.observer;

import java.io.Serializable;
import java.util.Observable;

/**
 * An event message which is also Observable.
 */
public class ObserverMessage extends Observable implements Serializable {

    /** Serial Version. */
    private static final long serialVersionUID = 1L;

    private Serializable event = null;

    /**
     * Set the event and mark this observable as changed, so that a sender can then call notifyObservers to pass the
     * event to the added observers.
     */
    public void setEvent(Serializable event) {
        // notifyObservers does nothing unless this flag is set, and it clears the flag afterwards,
        // so each setEvent allows one delivery.
        this.setChanged();
        this.event = event;
    }

    /**
     * @return the event
     */
    public Serializable getEvent() {
        return this.event;
    }
}

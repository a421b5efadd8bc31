package com.zallador.pg.pgmen.events.saving;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Save event to the object and generate a signal for a (test) application.
 */
public class SavingEventSender extends EventSender {

    /** Bean name for this component. */
    public static final String BEAN_NAME = "SavingEventSender";

    /** The list of received events. */
    private List<DCEvent> events = new ArrayList<DCEvent>();
    /** Guards access to the events list, which resetEvents replaces. */
    private final Object eventsLock = new Object();
    /** The latch which is associated with this queue. */
    private CountDownLatch latch = null;

    /** The default maximum count of events to store. */
    private static final int DEFAULT_MAX_EVENTS = 1000;
    /** The maximum count of events to store. */
    private int maxEvents = DEFAULT_MAX_EVENTS;

    /**
     * Constructor for Event Sender.
     */
    public SavingEventSender() {
        super();
        setDestinationConfigType(DestinationConfigType.SAVER);
    }

    @Override
    protected void onInit() throws Exception {
        setActive(true);
    }

    @Override
    protected void onDestroy() throws Exception {
    }

    @Override
    protected void onSend(Serializable eventContent) throws Exception {
        if (eventContent instanceof DCEvent) {
            DCEvent dcEvent = (DCEvent) eventContent;
            // The size check runs before the add, so the list holds up to maxEvents events.
            // With the default of 1000, a list of 1000 drops one and adds one. Lowering maxEvents
            // later shrinks the list on the next send.
            synchronized (eventsLock) {
                // Remove the oldest item if we have too many events in the test storage.
                while (!events.isEmpty() && events.size() >= getMaxEvents()) {
                    events.remove(0);
                }
                if (getMaxEvents() > 0) {
                    events.add(dcEvent);
                }
            }
            // The count goes down only after the event is stored, so a thread returning from await
            // sees it. Counting down a latch already at zero has no effect.
            if (latch != null) {
                // Decrement the number of remaining events in the latch.
                latch.countDown();
            }
        } else if (eventContent == null) {
            // This must follow instanceof, which is false for null, and precede getClass, which
            // would throw a NullPointerException on null.
            throw new IllegalArgumentException("Cannot send NULL event content");
        } else {
            throw new IllegalArgumentException("Unknown event type: " + eventContent.getClass().getName());
        }
    }

    /**
     * Set the latch attached to this queue. This latch is decremented every time an event is received (hence a new
     * latch needs to be set for every expected number of events).
     * 
     * @param inLatch is
     *        the latch to use.
     */
    public void setLatch(CountDownLatch inLatch) {
        // Passing null stops the signalling. A latch counts each received event, whatever its
        // type.
        this.latch = inLatch;
    }

    /**
     * Returns the current queue of events and starts a new, empty one.
     * 
     * @return the current queue of events.
     */
    public List<DCEvent> resetEvents() {
        List<DCEvent> returnEvents = null;
        synchronized (eventsLock) {
            // The caller takes ownership of the old list, and later events go to the new one.
            returnEvents = events;
            events = new ArrayList<DCEvent>();
        }
        return returnEvents;
    }

    /**
     * Set maximum queue size for number of remembered events (this is because otherwise the queue would just grow
     * until it exhaust normal memory capacity).
     * 
     * @param inCountStr
     *        is
     *        the count of remembered events.
     */
    public void setMaxEvents(String inCountStr) {
        // Input that cannot be parsed falls back to DEFAULT_MAX_EVENTS, with a warning.
        maxEvents = string2Int(inCountStr);
    }

    /**
     * Set the count of remembered events.
     * 
     * @param inCount
     *        is
     *        the count of remembered events.
     */
    public void setMaxEvents(int inCount) {
        maxEvents = inCount;
    }

    /**
     * Returns the maximum queue size for number of remembered events.
     * 
     * @return the maximum queue size for number of remembered events.
     */
    public int getMaxEvents() {
        return maxEvents;
    }

    /**
     * Convert string into a integer value.
     * 
     * @param inIntStr
     *        is
     *        the string to be converted into an integer.
     * @return the converted integer, or the default maximum count of events if conversion failed (with a warning).
     */
    private int string2Int(String inIntStr) {
        int rc = 0;
        try {
            // parseInt throws for null, empty or padded input such as " 5". Negative and zero
            // values are accepted as they are; with 0 or less, the list keeps no event.
            rc = Integer.parseInt(inIntStr);
        } catch (NumberFormatException nfe) {
            Object[] params = { inIntStr, String.valueOf(DEFAULT_MAX_EVENTS) };
            // The warning is given the rejected string and the default that replaces it.
            LOG_RES.logger().warn("0205.0026", params);
            rc = DEFAULT_MAX_EVENTS;
        }
        return rc;
    }
}

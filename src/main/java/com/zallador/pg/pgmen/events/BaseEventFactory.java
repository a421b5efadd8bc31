package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;

/** Implementation of {@link com.zallador.pg.pgmen.events.IEventFactory} used by the base product for
 *  {@link com.zallador.pg.pgmen.detectors.Detector Detectors} to use.
 */
public class BaseEventFactory implements IEventFactory  {

    public BaseEventFactory() {
    }



    /**
     * Creates an event for the specified {@link com.zallador.pg.pgmen.collectors.Accumulator Accumulator}
     * and the {@link EventType}. The current implementation of the base product does not use this method;
     * see
     * {@link #createEvent(ServiceInvokeEvent, EventType) createEvent(ServiceInvokeEvent, EventType)}
     * instead.
     * @param acc the {@link com.zallador.pg.pgmen.collectors.Accumulator Accumulator}.
     * @param evtType the event type.
     * @return the corresponding {@link com.zallador.pg.pgmen.events.DCEvent DCEvent}.
     * @see #createEvent(ServiceInvokeEvent, EventType) createEvent(ServiceInvokeEvent, EventType)
     */
    @Override
    public DCEvent createEvent(Accumulator acc, EventType evtType) {
        // Always throws; only the ServiceInvokeEvent overload builds events in this factory.
        throw new UnsupportedOperationException();
    }

    /**
     * Creates an event for the specified {@link com.zallador.pg.pgmen.axis2.ServiceInvokeEvent ServiceInvokeEvent}
     * and {@link EventType}.
     * @param sie the {@link com.zallador.pg.pgmen.axis2.ServiceInvokeEvent ServiceInvokeEvent}.
     * @param evtType the event type.
     * @return the corresponding {@link com.zallador.pg.pgmen.events.DCEvent DCEvent}.
     */
    @Override
    public DCEvent createEvent(ServiceInvokeEvent sie, EventType evtType) {
        DCEvent event = null;
        // Only Transactional produces an event. Every other type yields null, so callers must
        // handle a null result.
        if(evtType == EventType.Transactional) {
            event = new PGTransactionEvent(sie);
        }
        // The session id is copied from the invoke event only when an event was built.
        if(event != null) {
            event.setSessionId(sie.getSessionId());
        }
        return event;
    }
}

/*
 * Contract for building a DCEvent of the requested EventType from either an Accumulator or a
 * ServiceInvokeEvent; BEAN_NAME names the bean implementing it.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;

public interface IEventFactory {

	public static final String BEAN_NAME = "eventFactory";

	public DCEvent createEvent(Accumulator acc, EventType eventType);

	public DCEvent createEvent(ServiceInvokeEvent sie, EventType eventType);
}

package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * Interface that add service invocation event to queue.
 *
 */
public interface IMetricQueue {
    /**
     * Bean name.
     */
    public static final String BEAN_NAME = "metricQueue";

    /**
     * Add service invocation event to queue.
     *
     * @param inEvent
     *            service invocation event
     * @throws RuntimeException
     *             thrown if there is any problem in addition of event to queue
     */
    public void publish(ServiceInvokeEvent inEvent) throws RuntimeException;
}

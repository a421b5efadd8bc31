package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

/**
 * External Service Metric Publisher contract. PgMen clients use this interface to publish collected SLA metrics.
 */
public interface IMetricQueue {
	
	/**
	 * Hands one invocation event to the publisher. Failures surface as PgMenException.
	 */
	public void publish(ServiceInvokeEvent event) throws PgMenException;
}

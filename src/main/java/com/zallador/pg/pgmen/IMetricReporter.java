package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.PerfDataEvent;

/**
 * PgMenFactory.getReporter returns CollectionManager.inst() as the implementation.
 */
public interface IMetricReporter {
	/**
	 * Retrieves the latest performance information available at regular
	 * intervals.
	 * 
	 * @param method
	 *            the method for which data is required.
	 * @return Returns performance data event if information is available,
	 *         otherwise, returns null.
	 */
	public PerfDataEvent getCurrentMetricsInfo(String method) throws PgMenException;
}

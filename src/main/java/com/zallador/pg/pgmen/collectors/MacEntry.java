package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.pgmen.util.MacMapHashkey;

/**
 *
 * Entry of the metric accumulator map: its hashkey and accumulator
 *
 */
public class MacEntry  {

	/** Map hashkey in MetricAccumulatorMap */
	private MacMapHashkey macMapHashkey;
	/** reference to accumulator in MetricAccumulatorMap */
	private Accumulator accumulator;
	
	/**
	 * 
	 * @param macMapHashkey map hashkey
	 * @param accumulator reference to accumulator
	 */
	public MacEntry(final MacMapHashkey macMapHashkey, final Accumulator accumulator) {
		// Both references are stored as given, so the entry shares its accumulator with the map.
		this.macMapHashkey = macMapHashkey;
		this.accumulator = accumulator;
	}
	
	/**
	 * 
	 * @return macMapHashkey map hashkey
	 */
	public MacMapHashkey getMacMapHashkey() {
		return macMapHashkey;
	}
	
	/**
	 * 
	 * @return accumulator reference to accumulator
	 */
	public Accumulator getAccumulator() {
		return accumulator;
	}
	
}

package com.zallador.pg.pgmen;

/**
 * Enum to indicate the unit of some time value
 *
 */
public enum TimeUnit {
	/**
	 * Schedule.getFrequencyInSeconds converts only these three units. Unrelated to
	 * java.util.concurrent.TimeUnit.
	 */
	Milliseconds,
	Seconds,
	Minutes;	
}

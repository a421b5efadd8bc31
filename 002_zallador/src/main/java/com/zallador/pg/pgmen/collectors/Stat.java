package com.zallador.pg.pgmen.collectors;

import java.io.Serializable;

/**
 * Transaction stats
 * 
 * 
 */
public class Stat implements Serializable, Comparable<Stat>
{
	private static final long serialVersionUID = 1L;

	private long _timestamp = 0;
	private boolean _serviceUp = false;
	
	/**
	 * 
	 * Constructor
	 */
	public Stat()
	{
	}
	
	/**
	 * Constructor
	 *
	 * @param timestamp the timestamp
	 * @param isServiceUp flag service up 
	 */
	public Stat(long timestamp, boolean isServiceUp)
	{
		_timestamp = timestamp;
		_serviceUp = isServiceUp;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return _timestamp;
	}

	/**
	 * @param ts
	 *            the timestamp to set
	 */
	public void setTimestamp(long ts)
	{
		_timestamp = ts;
	}

	/**
	 * @return service status
	 */
	public boolean isServiceUp()
	{
		return _serviceUp;
	}

	/**
	 * @param state
	 *            the service_state to set
	 */
	public void setServiceUp(boolean state)
	{
		_serviceUp = state;
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Stat stat = (Stat) o;

		// Only the timestamp counts. Two Stats with the same timestamp but different service state
		// are equal, so a sorted set keeps one Stat per timestamp.
		return _timestamp == stat._timestamp;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Folds the 64-bit timestamp into 32 bits the same way Long.hashCode does. For example,
		// 0x100000001 gives 1 ^ 1 = 0.
		return (int) (_timestamp ^ (_timestamp >>> 32));
	}

	@Override
	public int compareTo(Stat o)
	{
		// If this Stat is greater than the passed in object's timestamp
		// then return 1,put it on the side of the sortedset greater than.
		long thisTs = this.getTimestamp();
		long otherTs = o.getTimestamp();
		// Compares instead of subtracting, because subtraction could overflow for timestamps far
		// apart. The result agrees with equals.
		if (thisTs > otherTs)
		{
			return 1;
		}
		else if (thisTs < otherTs)
		{
			return -1;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Scrubs the Stat to ready for return to pool
	 */
	public void scrub()
	{
		// Resets to the same values the no-arg constructor leaves.
		_timestamp = 0;
		_serviceUp = false;
	}
}

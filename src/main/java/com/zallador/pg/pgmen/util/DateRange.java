package com.zallador.pg.pgmen.util;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;

import java.io.Serializable;
import java.util.Date;

/**
 * This class is a general start-end time-Interval class which can be used to both measure an interval or time span and also maintain
 * the accumulated time of different historic time intervals.
 * 
 * Representing an Interval and actively "measuring it". This can be done by invoking the start() method followed by stop.
 * getElapsedTime() returns the accumulated time between the start and stop calls. Also Adding and clearing different DateRange objects
 * is made easy with the add and clear methods.
 * 
 * The "now" method returns the absolute system time.
 * 
 * E.g.
 * 
 * A single interval: long start = now(); long stop = start + duration; DateRange dr = new DateRange(); dr.add(start, stop);
 * 
 */
public class DateRange implements Serializable {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(DateRange.class, PGLoggingResources.LoggingFacility.MEN);
	protected final String BUNDLE_NAME = DateRange.LOG_RES.bundleName();
	/**
	 * Transient, so this is null in a deserialized copy.
	 */
	protected final transient ClassLoader CLASS_LOADER = DateRange.LOG_RES.loader();

	private static final long serialVersionUID = 1L;
	protected boolean _isRunning = false; // Indicates this is a "running" i.e. net-running-time interval object.
											// When not running, the object represents a stopped
	// measure-able piece of time span (i.e. elapsed time). isRunning()
	// indicates if this object is "running"...
	protected long _start = 0; // start time for the actual or most recent "measured
								// interval"
	protected int _count = 0; // number of times the start()-stop() have been invoked.
	protected long _stop = 0; // stop time of the actual or most recent "measured
								// interval"
	protected long _elapsedTime = 0; // accumulated delta between "start-stop" of the measured intervals

	/**
	 * Default constructor that does not start the clock
	 */
	public DateRange() {
		this(false);
	}

	/**
	 * Constructs a clone. This way add() and other operations can be invokes without "destroying" the reference object
	 * 
	 * @param dr
	 *            The source object to clone.
	 */
	public DateRange(final DateRange dr) {
		// Copies the running state as well, so a copy of a running range keeps running from the
		// same start.
		this(false);
		this._start = dr._start;
		this._stop = dr._stop;
		this._count = dr._count;
		this._elapsedTime = dr._elapsedTime;
		this._isRunning = dr._isRunning;
	}

	/**
	 * Constructs an object that can be initialized with start=true
	 * 
	 * @param start
	 *            true to start measuring an interval right after construction
	 */
	public DateRange(final boolean start) {
		if (start)
			start();
	}

	/**
	 * @return the _start
	 */
	public long getStart() {
		return _start;
	}

	/**
	 * @return the _stop
	 */
	public long getStop() {
		return _stop;
	}

	/**
	 * Stops measuring the interval using the provided stopTime as an absolute date (long)-stopTimeStamp
	 * 
	 * @see #start()
	 */
	public synchronized void stop(final long stopTime) {
		// A start time of 0 counts as never started, so stop() after clear(), without start(), or
		// after start(0) throws 0200.0007.
		if (_start == 0) {
			LOG_RES.logger().error("0200.0007");
			throw new PgMenException(this.BUNDLE_NAME, "0200.0007", new Object[] { new Object[] {} }, this.CLASS_LOADER);
		}
		// Stopping an already stopped range changes nothing: elapsed time, count and the earlier
		// _stop are kept.
		if (_isRunning) {
			_stop = stopTime;
			// Each stop adds one interval, e.g. start 1000 and stop 1500 add 500 ms.
			_elapsedTime += (_stop - _start);
			_isRunning = false;
			_count++;// for average
		}
	}

	/**
	 * Stops measuring the interval using the current time as the stopTimeStamp date(currentTime)
	 * 
	 * @see #start()
	 */
	public synchronized void stop() {
		stop(System.currentTimeMillis());
	}

	/**
	 * Starts measuring the interval using the current time as the start date(currentTime)
	 * 
	 * @see #stop()
	 */
	public synchronized void start() {
		startIt(System.currentTimeMillis());
	}

	/**
	 * @see #stop() & start()
	 */
	public synchronized void start(final long start) {
		startIt(start);
	}

	/**
	 * Called only from the synchronized start methods. Starting while running throws 0200.0006
	 * instead of restarting the interval.
	 */
	private void startIt(final long start) {
		if (_isRunning) {
			LOG_RES.logger().error("0200.0006");
			throw new PgMenException(this.BUNDLE_NAME, "0200.0006", new Object[] { new Object[] {} }, this.CLASS_LOADER);
		}
		_start = start;
		_isRunning = true;
	}

	/**
	 * Get the elapsed time between the start and stop method's for the measured interval
	 * 
	 * @return The accumulated time measured between Start and Stop.
	 */
	public long getElapsedTime() {
		// Reading while running throws 0200.0005; getRunningTime() reads the same total without
		// that check.
		if (_isRunning) {
			LOG_RES.logger().error("0200.0005");
			throw new PgMenException(this.BUNDLE_NAME, "0200.0005", new Object[] { new Object[] {} }, this.CLASS_LOADER);
		}
		return _elapsedTime;
	}

	/**
	 * Get the accumulated time without failing while still running; the current running interval is not included
	 * 
	 * @return the accumulated elapsed time
	 */
	public long getRunningTime() {
		return _elapsedTime;
	}

	/**
	 * Returns the average time measured between stop()-start() iterations. For Average usages.
	 * 
	 * @return -1 for empty dates, otherwise the average!
	 */
	public float avg() {
		// -1 marks that no interval has been completed or added yet.
		if (_count == 0)
			return -1;
		// The long division happens before the float conversion, so elapsed 1001 over count 2
		// gives 500.0.
		return _elapsedTime / _count;
	}

	/**
	 * Retrieves the stop()-start() cycle counter
	 * 
	 * @return the cycle counter
	 */
	public int getCount() {
		return _count;
	}

	/**
	 * Clears the state of the object, start, stop and interval.
	 */
	public synchronized void clear() {
		// The chained assignment resets start, stop and elapsed time to 0. After this, stop()
		// throws until start() is called.
		_start = _stop = _elapsedTime = 0;
		_isRunning = false;
		_count = 0;
	}

	/**
	 * Adds the provided dr interval's elapsed time and count to this object's interval. If added to itself,
	 * it will be doubled!
	 * 
	 * @param dr
	 *            The dr whose elapsed time and count are added.
	 */
	public synchronized void add(final DateRange dr) {
		// Both ranges must be stopped. Only elapsed time and count are merged; this range's start
		// and stop stay as they were.
		if (dr._isRunning || this._isRunning) {
			LOG_RES.logger().error("0200.0003");
			throw new PgMenException(this.BUNDLE_NAME, "0200.0003", new Object[] { new Object[] {} }, this.CLASS_LOADER);
		}

		this._elapsedTime += dr._elapsedTime;
		this._count += dr._count;
	}

	/**
	 * Adds the provided interval start()-stop() to this object's interval
	 * 
	 * @param startTime
	 *            must not be after stopTime
	 */
	public synchronized void add(final long startTime, final long stopTime) {
		if (this._isRunning) {
			LOG_RES.logger().error("0200.0003");
			throw new PgMenException(this.BUNDLE_NAME, "0200.0003", new Object[] { new Object[] {} }, this.CLASS_LOADER);
		}
		// Equal times are accepted, adding 0 ms but still counting one interval.
		if (stopTime < startTime) {
			Date startDt = new Date(startTime);
			Date stopDt = new Date(stopTime);
			LOG_RES.logger().error("0200.0004", new Object[] { startDt, stopDt });
			throw new PgMenException(this.BUNDLE_NAME, "0200.0004", new Object[] { new Object[] { startDt, stopDt } }, this.CLASS_LOADER);
		}

		// The added interval becomes the most recent one, e.g. add(1000, 1250) sets start 1000 and
		// stop 1250 and adds 250 ms.
		_count++;
		_start = startTime;
		_stop = stopTime;
		_elapsedTime += stopTime - startTime;
	}

	/**
	 * @return true if start() has been called and stop() not yet, false otherwise.
	 */
	public boolean isRunning() {
		return _isRunning;
	}

	/**
	 * Returns a string describing the state of the interval.
	 * 
	 * @return The start date while running, otherwise the count, average and elapsed time.
	 */
	public String toString() {
		if (_isRunning)
			return "Running... Started at" + new Date(this._start);
		// Totals above 1000 ms are shown as whole seconds, e.g. 2500 gives "~2Secs". Otherwise
		// milliseconds are shown, e.g. 800 gives "~800 mSecs".
		return "Stopped... Count=" + getCount() + "/avg=" + (int) avg() + " mSecs " + "/elapsed = ~"
				+ ((_elapsedTime > 1000) ? _elapsedTime / 1000 : (_elapsedTime + " m")) + "Secs";
	}

	public String getRange() {
		// A _stop of 0 means no stop has been recorded since construction or clear().
		if (this._stop > 0)
			return "[" + new Date(this._start) + "-" + new Date(this._stop) + "]";
		else
			return "[" + new Date(this._start) + "-ActiveInterval]";
	}

	public long now() {
		return System.currentTimeMillis();
	}

	/**
	 * past(5000) gives the absolute time five seconds before now.
	 */
	public long past(final long delta) {
		return now() - delta;
	}

}

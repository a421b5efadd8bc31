/*
 * Times repeated intervals and keeps running totals. start() records a start time only when no
 * interval is open. stop() closes the interval, adds its length to the elapsed total and
 * increments the count. avg() divides the total by the count. add() folds another range's totals
 * in, but only when neither range is running. Most methods are synchronized on the instance.
 * getStop, getElapsedTime, avg and toString are not.
 */
package com.zallador.pg.pgmen.util;

import java.io.Serializable;
import java.util.Date;

public final class DateRange implements Serializable
{

	private static final long serialVersionUID = 1L;

	protected boolean		_isRunning 	= false;
	protected long			_start 		= 0L;
  	protected int			_count 		= 0;
  	protected long			_stop 		= 0L;
  	protected long			_elapsedTime= 0L;

  	public DateRange ()
  	{
  		this(false);
  	}

  	public DateRange (DateRange dr)
  	{
  		this(false);
  		this._start = dr._start;
  		this._stop= dr._stop;
  		this._count = dr._count;
  		this._elapsedTime = dr._elapsedTime;
  		this._isRunning = dr._isRunning;
  	}

  	/**
  	 * Passing true opens an interval at the current clock time at once.
  	 */
  	public DateRange(boolean start)
  	{
  		if(start)
  			start();
  	}

  	 public synchronized long getStart()
  	 {
		return _start;
  	 }

     public long getStop()
     {
     	return _stop;
     }

     /**
      * Does nothing unless an interval is open. For example, a start at 1000 and a stop at 1500
      * add 500 to the elapsed total and raise the count to 1.
      */
     public synchronized void stop(long stopTime)
     {
        if(_start == 0)
        {
        }

        if(_isRunning)
        {
          this._stop = stopTime;
          _elapsedTime += (_stop - _start);
          this._isRunning = false;
          this._count++;
        }
      }

     public synchronized void stop()
     {
     	stop(System.currentTimeMillis());
     }

     public synchronized void start()
     {
     	startIt(System.currentTimeMillis());
     }

    public synchronized void start(long start)
    {
    	startIt(start);
    }


     /**
      * A second start while running keeps the first start time. It is reached only through the
      * synchronized start methods, so it runs under the instance lock.
      */
     private void startIt(long start)
    {
    	 if(!_isRunning)
        {
          this._start = start;
          this._isRunning = true;
        }
    }

    public long getElapsedTime()
    {
       if(_isRunning)
       {
       }
       return _elapsedTime;
    }

    public synchronized long getRunningTime()
    {
        return _elapsedTime;
    }

    /**
     * Returns -1 when no interval has completed, so a zero count never divides. For example, 900
     * ms over 3 intervals gives 300.0.
     */
    public float avg()
    {
    	if(_count==0)
    		return -1;
    	return (float)_elapsedTime/_count;
    }

    public synchronized int getCount()
    {
    	return _count;
    }

    public synchronized void clear()
    {
    	this._start		= 0;
    	this._stop		= 0;
    	this._elapsedTime  	= 0;
    	this._isRunning 	= false;
     	this._count		= 0;
    }

    /**
     * Returns silently if either range is open, so a partly timed interval is never merged. Only
     * the total and the count are merged; start and stop stay as they are.
     */
    public synchronized void  add(DateRange dr)
    {
        if (dr._isRunning || this._isRunning) return;

            this._elapsedTime += dr._elapsedTime;
            this._count += dr._count;
    }

    /**
     * Records a finished interval from the given times and overwrites start and stop. For example,
     * 2000 to 2600 adds 600 and one count.
     */
    public synchronized void  add(long startTime, long stopTime)
    {
        if (this._isRunning)
        {
        }

        this._count++;
        this._start = startTime;
        this._stop = stopTime;
        this._elapsedTime += (this._stop - this._start );
    }

    public synchronized boolean  isRunning()
    {
    	return _isRunning;
    }

    public String toString()
    {

      if(_isRunning)
      {
        return "Running... Started at" + new Date(_start) ;
      }
      else
      {
        // A total above 1000 ms is shown as whole seconds, so 2500 reads "~2Secs". A smaller total
        // keeps milliseconds with " m", so 800 reads "~800 mSecs".
        return "Stopped... Count=" + getCount() + "/avg="+(int)avg() +" mSecs /elapsed = ~"+
        (_elapsedTime > 1000 ? _elapsedTime/1000 : _elapsedTime + " m") + "Secs" ;
      }
    }

    public synchronized String getRange()
    {
        // A stop of zero means nothing has stopped since construction or clear, so the end is
        // shown as active.
        if(_stop > 0)
        {
            return "["+new Date(_start)+"-"+new Date(_stop)+"]";
        }
        else
        {
            return "["+new Date(_start)+"-ActiveInterval]";
        }
    }

    public long now()
    {
    	 return System.currentTimeMillis();
    }

    public long past(long delta)
    {
    	 return now() - delta;
    }
}

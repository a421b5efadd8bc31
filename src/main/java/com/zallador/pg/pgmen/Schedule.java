package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Schedule defines a frequency for some time period to schedule a particular action.
 */
public class Schedule implements Serializable {

    /** the frequency for the action */
    protected int _frequency = 60;
    
    /** the unit of time to measure the frequency against */
    protected TimeUnit _unit = TimeUnit.Seconds;
    
    /** the initial delay, after which the action should be executed first time */
    protected int _initialDelay = 0; 
    
    /**
     * Retrieves the frequency.
     * @return frequency
     */
    public int getFrequency()
    {
        return _frequency;
    }

    /**
     * Updates frequency.
     * 
     * @param frequency value
     */
    public void setFrequency(int frequency)
    {
        _frequency = frequency;
    }

    /**
     * Retrieves time unit for the frequency.
     * 
     * @return unit
     */
    public TimeUnit getUnit()
    {
        return _unit;
    }

    /**
     * Updates time unit for the frequency.
     * 
     * @param unit value
     */
    public void setUnit(TimeUnit unit)
    {
        _unit = unit;
    }

    /**
     * Retrieves initial delay.
     * 
     * @return delay
     */
    public int getInitialDelay()
    {
        return _initialDelay;
    }

    /**
     * Updates initial delay.
     * 
     * @param delay value
     */
    public void setInitialDelay(int delay)
    {
        _initialDelay = delay;
    }
    
    /** 
     * Calculates run interval frequency.
     * run interval frequency is the number of run interval that must be performed in order 
     * to produce the desired action frequency, e.g. if the timer interval is 10 sec and frequency is 30 sec, 
     * then the frequency is 3, so that every third timer interval invocation result in action performed 
     * @param tickInterval is the time interval between two timer ticks (i.e. the time interval between two 
     * consecutive timer task invocation)
     * @return the run interval frequency, at least 1 if the frequency is shorter than the tick interval
     */
    public int calculateRunIntervalFrequency(int tickInterval)
    {
        int runIntervalFrequency = -1;
        int freqInSecs = getFrequencyInSeconds();

        // A frequency shorter than one tick runs on every tick, e.g. 5 s with a 10 s tick gives 1.
        if (freqInSecs < tickInterval) {
            runIntervalFrequency = 1;
        } else {
            // Integer division truncates, e.g. 25 s with a 10 s tick gives 2, so the action runs
            // every 20 s. tickInterval must be positive, or this divides by zero.
            runIntervalFrequency = (freqInSecs / tickInterval);
        }
        return runIntervalFrequency;
    }

    /**
     * Retrieves frequency in seconds.
     * @return frequency in seconds
     */
    public int getFrequencyInSeconds() {
        int freqInSecs = 0;
        if (_unit == TimeUnit.Milliseconds) {
            // Truncates to whole seconds, e.g. 1500 ms gives 1; anything under 1000 ms gives 0,
            // which calculateRunIntervalFrequency turns into 1 for a positive tick.
            freqInSecs = (_frequency / 1000);
        } else if (_unit == TimeUnit.Seconds) {
            freqInSecs = _frequency;
        } else if (_unit == TimeUnit.Minutes) {
            // For example, 2 minutes gives 120.
            freqInSecs = _frequency * 60;
        }
        // Any unit not matched above gives 0.
        return freqInSecs;
    }

    
}

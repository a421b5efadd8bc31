/*
 * Holds how often a policy action runs: a frequency with its unit (60 seconds by default) and an
 * initial delay. getFrequencyInSeconds turns the frequency into whole seconds, and
 * calculateRunIntervalFrequency divides that by a caller's tick length to get how many ticks lie
 * between runs.
 */
package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * This class is used to represent the schedule on which to run an policy action.
 *
 */
public class Schedule implements Serializable {

	private static final long serialVersionUID = 1L;

    protected int _frequency = 60;
    protected TimeUnit _unit = TimeUnit.Seconds;

    protected int _initialDelay = 0;

    public Schedule() { }

    public int getFrequency() {
        return _frequency;
    }
    public void setFrequency(int frequency) {
        this._frequency = frequency;
    }


    public TimeUnit getUnit() {
        return _unit;
    }
    public void setUnit(TimeUnit unit) {
        this._unit = unit;
    }


    public int getInitialDelay() {
        return _initialDelay;
    }
    public void setInitialDelay(int delay) {
        _initialDelay = delay;
    }

    /**
     * Gets run interval in the number of tick iterations.
    */
    public int calculateRunIntervalFrequency(int tickInterval) {
        int runIntervalFrequency = -1;
        int freqInSecs = getFrequencyInSeconds();
        // A frequency shorter than one tick rounds up to every tick; otherwise integer division
        // truncates, e.g. 150 seconds with a 60-second tick gives 2.
        if(freqInSecs < tickInterval) {
            runIntervalFrequency =  1;
        } else {
            runIntervalFrequency =  freqInSecs / tickInterval;
        }

        return runIntervalFrequency;
    }

    public int getFrequencyInSeconds() {

        int freqInSecs = 0;
        // Milliseconds truncate to whole seconds, so 1500 gives 1 and anything under 1000 gives 0;
        // a null unit also leaves 0.
        if(_unit == TimeUnit.Milliseconds) {
            freqInSecs = _frequency/1000;
        } else if(_unit == TimeUnit.Seconds) {
            freqInSecs = _frequency;
        } else if(_unit == TimeUnit.Minutes)  {
            freqInSecs = _frequency*60;
        }

        return freqInSecs;
    }
}

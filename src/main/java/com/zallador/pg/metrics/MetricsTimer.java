/*
 * Measures wall-clock milliseconds since the instance was created.
 */
package com.zallador.pg.metrics;

public class MetricsTimer {

    private long timeStamp = System.currentTimeMillis();

    public long getElapsedMs() {
        return System.currentTimeMillis() - this.timeStamp;
    }
}

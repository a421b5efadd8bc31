package com.zallador.pg.pgmen.processors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.util.DateRange;

/**
 * The base Event Collection Processor class. All data processing work is chunked into individual
 * runnable Processors.
 *
 * <b>The run method does not throw; any exception raised by exec is recorded and can be read
 * through getThrownException.</b>
 *
 */
public abstract class DCProcessor implements Runnable {
    /**
     * The subclass hides this with its own LOG_RES; getBundleName here uses this one.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(DCProcessor.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    /**
     * Any exc thrown within the exec
     */
    protected Throwable _thrownExc = null;

    /**
     * Time interval for processing. Duration = stop -start
     */
    protected DateRange _rtInterval = null;

    /**
     * The base constructor
     */
    public DCProcessor()
    {
        // The interval is created unstarted; run starts it.
        _rtInterval = new DateRange(false);
    }

    /**
     * Runs exec() while timing it and records any exception thrown.
     */
    @Override
    public void run() {
        // Throwable is caught too, so even Errors are recorded, not propagated. The finally block
        // always stops the interval, so isDone is true after a failed run as well.
        try {
            /* Start! */
            _rtInterval.start();
            exec();
        } catch (Exception pgE) {
            _thrownExc = pgE;
        } catch (Throwable t) {
            _thrownExc = t;
        } finally {
            _rtInterval.stop();
        }
    }

    protected String getBundleName() {
        return LOG_RES.bundleName();
    }

    /**
     * Returns the DateRange object.
     *
     * @return {@link DateRange}
     */
    public DateRange getRTInterval() {
        return _rtInterval;
    }

    /**
     * Main method to process the data. It is called by the run() method of this class
     *
     * @throws Exception
     */
    protected abstract void exec() throws Exception;

    /**
     * Verifies whether the processing is over.
     *
     * @return boolean
     */
    public boolean isDone() {
        // True once stop is set, whether exec succeeded or not.
        return _rtInterval.getStop() > 0;
    }

    /**
     * Whether processing of the data has been started
     * @return boolean
     */
    public boolean isRunning() {
        // Stays true after completion; it only shows that run has started.
        return _rtInterval.getStart() > 0;
    }

    /**
     * Checks if no exception was thrown during data Processing
     * @return boolean
     */
    public boolean isSuccess() {
        // Also true before run is called, so check isDone first.
        return _thrownExc == null;
    }

    /**
     * Returns the Throwable object thrown by the Processor.
     *
     * @return {@link Throwable}
     */
    public Throwable getThrownException() {
        return _thrownExc;
    }
}

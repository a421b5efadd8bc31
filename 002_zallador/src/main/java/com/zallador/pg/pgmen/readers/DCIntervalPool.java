package com.zallador.pg.pgmen.readers;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.processors.DCProcessor;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs DCProcessor tasks repeatedly at a fixed rate. Only _minThreads sizes the executor, because
 * a ScheduledThreadPoolExecutor keeps a fixed core-sized pool and _maxThreads has no effect.
 */
public class DCIntervalPool extends BasePool

{

    protected ScheduledThreadPoolExecutor    _schedPool = null;

    /**
     * This is in seconds. It is read only when the default schedule is first built, so changing it
     * afterwards does not alter that schedule.
     */
    protected int             _tickInterval = 30;  // Every 30 sec

    Schedule _pgSchedule = null;

    protected static final ILoggingResources LOG_RES =
						ConfigProvider
						.getInstance()
						.getLoggingProvider()
						.getLoggingResources(DCIntervalPool.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    protected String getBundleName()
    {
		return LOG_RES.bundleName();
    }


    public int getTickInterval()
    {
        return _tickInterval;
    }

    public void setTickInterval(int tick)
    {
        this._tickInterval = tick;
    }

    public DCIntervalPool() {}

    /**
     * Constructor
     * @param poolName
     */
    public DCIntervalPool(String poolName)
    {
        this._poolName = poolName;
    }

    /**
     * Initializes this class
     */
    @Override
    public void init()
    {
        // A second init keeps the existing executor. After destroy clears the field, init builds a
        // new one.
        if (_schedPool == null)
            _schedPool = new ScheduledThreadPoolExecutor(_minThreads);
    }

    /**
     * Shuts down the pool of threads.
     */
    @Override
    public void destroy()
    {

        if (_schedPool != null)
        {
            try
            {
                if (isForcefulShutdown() == true)
                {
                    forcedShutdown();
                }
                else
                {
                    gracefulShutdown();
                }
            }
            finally
            {
                // Cleared in finally so the pool can be re-initialised even if shutdown throws.
                _schedPool = null;
            }
        }
    }

    /**
     * Attempts to shutdown the thread pool gracefully (dont accept any new queue messages but wait for current queue and active threads to finish).
     * If the pool does not terminate within 5 secs, changes to #forcedShutdown
     */
    private int gracefulShutdown()
    {
        int remainingTasks = 0;
        int waitTime = 5;

        // No additional jobs (tasks) are accepted.  Wait until all of the current tasks are complete
        // before shutting down.  If they wont start within a waitTime seconds impose forced shutdown
        _schedPool.shutdown();

        try
        {
            // If the pool has not terminated after waitTime seconds (5), shutdownNow interrupts
            // running tasks and drops pending periodic runs.
            if (_schedPool.awaitTermination(waitTime, TimeUnit.SECONDS) == false)
            {
                 // The pool is hanging on... force a shutdown
                remainingTasks = forcedShutdown();
            }
        }
        catch (InterruptedException e)
        {
            remainingTasks = forcedShutdown();
            Thread.currentThread().interrupt();
        }

        return remainingTasks;
    }

    /**
     * Kills the pool of threads immediately
     */
    private int forcedShutdown()
    {
        int taskSize = 0;
        List<Runnable> tasks = null;

        // Forced shutdown.  This will trigger an interrupt
        tasks = _schedPool.shutdownNow();
        // This is the number of queued runs that never started. destroy discards it.
        taskSize = tasks.size();

        return taskSize;
    }

    /**
     * Schedules a task with the given schedule
     * @param task
     * @param pgSchedule
     */
    public void schedule(DCProcessor task, Schedule pgSchedule )
    {
        // init must run first, or _schedPool is null. The frequency must be positive, since
        // scheduleAtFixedRate rejects a period of zero or less. A run that overruns its period
        // delays the next run; runs never overlap.
        _schedPool.scheduleAtFixedRate(
            task, pgSchedule.getInitialDelay(), pgSchedule.getFrequencyInSeconds(), TimeUnit.SECONDS);
    }

    /**
     * Schedules a task with the default schedule
     * @param task
     */
    public void schedule(DCProcessor task)
    {
        schedule (task, getDefaultSchedule());
    }


    /**
     * Returns a default schedule object that fires every tick interval (in seconds)
     * @return
     */
    protected Schedule getDefaultSchedule()
    {
        // Built once and then shared by every task scheduled without its own Schedule. With
        // _tickInterval 30, runs fire at 0, 30, 60 seconds and so on.
        if (_pgSchedule == null)
        {
            _pgSchedule = new Schedule();
            _pgSchedule.setFrequency(_tickInterval);
            _pgSchedule.setUnit(com.zallador.pg.pgmen.TimeUnit.Seconds);
            _pgSchedule.setInitialDelay(0);
        }

        return _pgSchedule ;
    }


}

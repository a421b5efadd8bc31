package com.zallador.pg.pgmen.readers;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.processors.DCProcessor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 *	Manages a pool of Data Capture Processors.
 */
public class DCPool extends BasePool

{

    /**
     * Stays null until init succeeds, and is null again after destroy. getPool returns this field
     * directly.
     */
    private ExecutorService                        dcPool          = null;
    private DCWorkQueue<? extends DCProcessor>    workQueue = null;

    protected static final ILoggingResources LOG_RES =
				   ConfigProvider
				   .getInstance()
				   .getLoggingProvider()
				   .getLoggingResources(DCPool.class, ILoggerProvider.LoggingFacility.MEN_PROCESSORS);

    protected String getBundleName()
    {
		return LOG_RES.bundleName();
    }


    /**
     *  Constructor
     **/

    public DCPool()
    {
    }

    /**
     * Constructor
     * @param poolName
     */
    public DCPool(String poolName)
    {
        this._poolName = poolName;
    }

    /**
     * Creates an instance of this Pool with a reference to the priprity queue
     * @param workQueue
     */
    public DCPool(DCWorkQueue<? extends DCProcessor> workQueue)
    {
        this.workQueue = workQueue;
    }

    /**
     * Initializes this class
     */
    @Override
    public void init()
    {
        // Without a work queue, init only logs and builds no executor. Call setWorkQueue and then
        // init again.
        if (workQueue == null) LOG_RES.logger().debugString(() -> "workQueue is null");

        if (dcPool == null && workQueue != null)
        {
            // The queue is bounded, so threads beyond core start only when the queue is full.
            // Example: core 2, max 5, capacity 10000 gives a third thread only after 10000 tasks
            // are waiting. Extra threads idle for 30 s exit. Once max is reached and the queue is
            // full, the default policy throws RejectedExecutionException.
            dcPool = new ThreadPoolExecutor(_minThreads, _maxThreads, 30, TimeUnit.SECONDS, workQueue.getBlockingQueue())
            {
            };
            ((ThreadPoolExecutor) dcPool).prestartAllCoreThreads();
        }
    }

    /**
     * Shuts down the pool of threads.
     */
    @Override
    public void destroy()
    {
        if (dcPool != null)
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

        // Drops any tasks still queued after shutdown.
        if (workQueue != null) workQueue.clear();

        // destroy detaches the queue as well. A new setWorkQueue is needed before the next init.
        workQueue = null;
        dcPool = null;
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
        dcPool.shutdown();

        try
        {
            if (dcPool.awaitTermination(waitTime, TimeUnit.SECONDS) == false)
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
        tasks = dcPool.shutdownNow();
        if (tasks != null) taskSize = tasks.size();

        // Cleared here as well, so a graceful shutdown that has to force a stop leaves no executor
        // behind.
        dcPool = null;

        return taskSize;
    }


    /**
     * Sets thw work queue
     * @param queue
     */
    public void setWorkQueue(DCWorkQueue<? extends DCProcessor> queue)
    {
        this.workQueue = queue;
    }

    @Override
    public String getPoolName()
    {
        return _poolName;
    }

    @Override
    public void setPoolName(String poolName)
    {
        this._poolName = poolName;
    }

    public ExecutorService getPool()
    {
        return dcPool;
    }


}

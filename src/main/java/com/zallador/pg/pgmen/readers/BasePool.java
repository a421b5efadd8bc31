package com.zallador.pg.pgmen.readers;

/**
 * Holds the sizing and shutdown settings shared by the pools. The subclasses read them when init
 * builds an executor, so changing them after init does not resize a running pool.
 */
public abstract class BasePool

{

    protected String _poolName = null;

    protected int _minThreads = 1;

    /**
     * Nothing here keeps this at or above _minThreads. ThreadPoolExecutor throws
     * IllegalArgumentException when max is below core or is zero.
     */
    protected int _maxThreads = 1;

    /**
     * When false, destroy first waits for running tasks and forces a stop only after the wait
     * times out.
     */
    protected boolean _forcefulShutdown = false;

    /**
     *  Constructor
     **/

    public BasePool()
    {
    }


    /**
     *  Constructor
     **/

    public BasePool(String poolName)
    {
        this._poolName = poolName;
    }

    /**
     * Sets the name for this pool
     * @param name
     */
    public void setPoolName(String name)
    {
        this._poolName = name;
    }

    /**
     * Gets the name for this pool
     * @return
     */
    public String getPoolName()
    {
        return this._poolName;
    }


    /**
     *  Gets  checkfor forceful shutdown
     *
     *  @return
     */
    public boolean isForcefulShutdown()
    {
        return this._forcefulShutdown;
    }


    /**
     * Sets the shutdown policy
     * @param shutdownNow       A true value forces this pool to be shutdown immediately.
     */
    public void setForcefulShutdown(boolean shutdownNow)
    {
        this._forcefulShutdown = shutdownNow;
    }

    /**
     * Returns the minimum number of threads
     * @return
     */
    public int getMinThreads()
    {
        return this._minThreads;
    }

    /**
     * Sets the minimum number of threads retained by the pool
     * @param threadCount
     */
    public void setMinThreads(int threadCount)
    {
        this._minThreads = threadCount;
    }

    /**
     * Returns the maximum number of threads
     * @return
     */
    public int getMaxThreads()
    {
        return this._maxThreads;
    }

    /**
     * Sets the maximum number of threads that can be spawn by the pool
     * @param threadCount
     */
    public void setMaxThreads(int threadCount)
    {
        this._maxThreads = threadCount;
    }


    /**
     * Abstract method provides the ability to initialize resources.
     *
     */
    abstract public void init();

    /**
     * Provides the interface for releasing consumed Resources
     *
     */
    abstract public void destroy();


}

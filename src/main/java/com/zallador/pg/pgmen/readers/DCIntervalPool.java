/*
 * Runs DCProcessor tasks repeatedly on a ScheduledThreadPoolExecutor. init must be called before
 * schedule, since it creates the executor with _minThreads core threads from BasePool. destroy
 * shuts the executor down, either at once or after a bounded wait, and drops it so a later init
 * builds a new one. Tasks given no Schedule get a default one built from the tick interval.
 */
package com.zallador.pg.pgmen.readers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.processors.DCProcessor;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DCIntervalPool: This thread pool runs DCProcessor tasks periodically 
 * at a fixed rate, by default once every tick interval.
 */
public class DCIntervalPool extends BasePool{
  protected ScheduledThreadPoolExecutor   _schedPool        = null;  
  /**
   * Seconds between runs for the default schedule; it is read only when that schedule is first
   * built.
   */
  protected int                           _tickInterval     = 30;       // Once in 30 seconds default
  
  Schedule                                _pgSchedule       = null;
  
  protected static final PGLoggingResources LOG_RES = new PGLoggingResources(DCIntervalPool.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
  protected final String                 BUNDLE_NAME   = LOG_RES.bundleName();
  protected final ClassLoader            CLASS_LOADER  = LOG_RES.loader();

  public DCIntervalPool(){
    super();
  }
  
  public DCIntervalPool(String poolName){
    super(poolName);
  }

  public int getTickInterval(){
    return _tickInterval;
  }

  public void setTickInterval(int tick){
    _tickInterval = tick;
  }
  
  @Override
  public void init() {
    LOG_RES.logger().debug("0207.0004", _poolName);

    if (_schedPool == null)
      _schedPool  = new ScheduledThreadPoolExecutor(_minThreads);
  }

  @Override
  public void destroy() {
    LOG_RES.logger().debug("0207.0005", _poolName);

    if (_schedPool != null){
      try {
        int taskSz = 0;
        
        if (isForcefulShutdown())
          taskSz = forcedShutdown();
       else
          taskSz = gracefulShutdown();
        
        LOG_RES.logger().debug("0207.0001", new Object[] {_poolName, taskSz});
      }
      finally {
        // Cleared in finally so the reference is dropped even if shutdown throws, letting init
        // create a fresh executor.
        _schedPool = null;  
      }
    }
  }

  /**
   * Returns 0 when all tasks finish within 5 seconds. Otherwise, or when the wait is interrupted,
   * it falls back to shutdownNow and returns the number of queued tasks that never started,
   * restoring the interrupt flag so callers still see it.
   */
  private int gracefulShutdown() {
    int remainingTasks = 0;

    _schedPool.shutdown();	// Disable new tasks from being submitted
    try {
      if (!_schedPool.awaitTermination(5, TimeUnit.SECONDS)) { // Wait for a while for existing tasks to terminate
        remainingTasks = forcedShutdown();
      }
    } catch(InterruptedException ie) {
      LOG_RES.logger().warn("0207.0009", new Object[] {_poolName, ie});
      remainingTasks = forcedShutdown();
      Thread.currentThread().interrupt();
    }
    
    return remainingTasks;
  }

  private int forcedShutdown() { // Cancel currently executing tasks
    List<Runnable> tasks = _schedPool.shutdownNow();

    return tasks == null ? 0 : tasks.size();
  }
  
  public void schedule(DCProcessor task, Schedule pgSchedule) throws PgMenException{
    // At a fixed rate, runs start at the initial delay, then at delay plus one period, and so on.
    // A run that overruns delays the next one rather than overlapping it, and a run that throws
    // stops all later runs of that task. Both values are taken as seconds.
    _schedPool.scheduleAtFixedRate( task
                                  , pgSchedule.getInitialDelay()
                                  , pgSchedule.getFrequencyInSeconds()
                                  , TimeUnit.SECONDS
                                  );
    
    if (LOG_RES.logger().isDebugEnabled()) {
        Object  params[] = new Object[] { task.getClass().getName()
                                        , _poolName
                                        , pgSchedule.getFrequencyInSeconds()
                                        , pgSchedule.getInitialDelay()
                                        };

        LOG_RES.logger().debug("0207.0006", params); 
    }
  }
  
  public void schedule(DCProcessor task){
    schedule( task
            , getDefaultSchedule()
            );
  }
  
  protected Schedule getDefaultSchedule() {
    // Built once and reused: with the default tick of 30, every default-scheduled task runs at 0,
    // 30, 60 seconds, and a setTickInterval call after the first default schedule no longer
    // changes it.
    if (_pgSchedule == null) {
      _pgSchedule = new Schedule();
      _pgSchedule.setFrequency(_tickInterval);
      _pgSchedule.setUnit(com.zallador.pg.pgmen.TimeUnit.Seconds);
      _pgSchedule.setInitialDelay(0);
    }
    
    return _pgSchedule;
  }
}

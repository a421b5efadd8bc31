/*
 * Drives one interval unit's eviction runs on a dedicated thread. schedule starts a thread that
 * waits for the bean context and asks the subclass for the first run date. The thread then
 * repeatedly puts a fresh timer task on a single Timer and blocks until that task reports back
 * through a one-slot queue, then computes the next date. Subclasses supply the dates, the task and
 * the thread name, and closeTimer stops the loop, cancels the timer and unblocks the waiting
 * thread.
 */
package com.zallador.pg.pgmen.processors.scheduler;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.policy.BaseIntervalManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public abstract class IntervalUnitScheduler  {

	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseIntervalManager.class, ILoggerProvider.LoggingFacility.MEN_INTERVAL_MGR);	
	private Timer timer;
	/**
	 * Used only in the timer's thread name, which is fixed when the timer is first created.
	 */
	private long counter = 1;
	/**
	 * closeTimer writes this flag and the scheduling thread reads it on each pass, so it is
	 * volatile. The loop stops only after its current wait on the queue ends.
	 */
	private volatile boolean execute = true;
	/**
	 * Holds one message at a time, and the scheduling thread takes each message before it
	 * schedules the next task, so at most one run is pending.
	 */
	private final BlockingQueue<String> waitingQueue = new ArrayBlockingQueue<String>(1);
	
	/*
	 * initialSchedule gives the first execution date,
	 * nextSchedule the following ones based on the previous execution date
	 */
	public abstract Date initialSchedule();
	
	public abstract Date nextSchedule(Date previousExecutionDate);
	
	public abstract TimerTask getTimerTask(BlockingQueue<String> waitingQueue);
	
	public Timer getTimer() {
		LOG_RES.logger().debugString(() -> "Getting timer for scheduler - " + getThreadName());
		// Created on first use and reused afterward, so every run of this unit shares one timer
		// thread.
		if (timer == null) {
			timer = new Timer(getThreadName() + " - timer thread " + counter);
		}
		return timer;
	}
	
	public abstract String getThreadName();
	
	public void closeTimer() {
		execute = false;
		
		LOG_RES.logger().debugString(() -> "Stopping scheduler - " + getThreadName());
		if (getTimer() != null) {
			try {
				getTimer().cancel();
			} catch (Exception ex) {
				LOG_RES.logger().debugStackTrace(() -> getThreadName() + " - Exception while cancelling the timer ", ex);
			}
		}
		// A cancelled timer never runs the pending task, so release the wait on its status here.
		waitingQueue.offer("stopped");
		
		LOG_RES.logger().debugString(() ->  "Stopped scheduler - " + getThreadName());
	}
	
	public void schedule() {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				
				// Polls every 500 ms until the bean context is loaded; an interrupt during the
				// sleep is logged and polling goes on.
				while(!ConfigProvider.getInstance().getBeanProvider().isContextLoaded()) {
					LOG_RES.logger().debug("0206.0023", new Object[]{getThreadName()});
					try {
						Thread.sleep(500); 
					} catch(InterruptedException ex) {
						LOG_RES.logger().debugStackTrace(() -> ex.getMessage(), ex);
					}
				}
				
				Date executionDate = initialSchedule();
				while (execute) {
					try {
						
						TimerTask timerTask = getTimerTask(waitingQueue);
						// If the date is already in the past, the timer runs the task at once.
						getTimer().schedule(timerTask, executionDate);
						LOG_RES.logger().debugString(() -> "Scheduled in timer - " + (getTimer()).toString() +  " - thread name - " + getThreadName());
						
						waitingQueue.take();
					} catch(Exception ex) {
						LOG_RES.logger().errorString(() -> "Error while scheduling calendar month interval processor. ex - " + ex.getMessage());
						LOG_RES.logger().debugStackTrace(() -> "Error while scheduling calendar month interval processor. ex - " + ex.getMessage(), ex);
					}
					
					executionDate = nextSchedule(executionDate);
					counter = counter + 1;
				}
			}
		};
		
		Thread t = new Thread(runnable);
		t.setName(getThreadName());
		t.start();
		LOG_RES.logger().info("0206.8889", new Object[]{getThreadName() + " started."});
	}
}

package com.zallador.pg.pgmen.processors;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.util.DateRange;

/**
 * Translates the PgMen component data collection events in behavior
 * to be performed by the governance manager.
 */
public abstract class DCProcessor 
implements Runnable
{
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			DCProcessor.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	/**
	 * This is set by run() on failure and never cleared, so isSuccess() stays false once any run
	 * of this instance has failed.
	 */
	protected Throwable _thrownExc = null;
	protected DateRange _rtInterval = null;
	
	/**
	 * Implementation should provide the body for the data collection processor.
	 */
	protected abstract void exec()
		throws Exception;
	
	public DCProcessor()
	{
		_rtInterval = new DateRange(false);
	}
	
	/**
	 * Runs exec(), recording its real-time interval and any exception thrown.
	 */
	public void run()
	{
		LOG_RES.logger().trace("0206.0041", 
				getClass().getName());
		
		// No exception leaves run(), so callers must check isSuccess() or getThrownException().
		try
		{
			_rtInterval.start();
			exec();
		}
		catch (PgMenException pgE)
		{
			// A PgMenException is recorded without being logged here, whereas other throwables are
			// logged first.
			_thrownExc = pgE;
		}
		catch (Throwable t)
		{
		    LOG_RES.logger().error(
					"0206.0002",
					new Object[] { getClass().getName(),
							t.getClass().getName(), t.getMessage() }, t);
			_thrownExc = t;
		}
		finally
		{
			// Stop is recorded even on failure, so isDone() becomes true either way.
			_rtInterval.stop();
		}
		
		// The logged duration is stop minus start; for example, start 1000 and stop 1250 give 250.
		LOG_RES.logger().trace("0206.0042",		
				new Object[] { getClass().getName(),
						Long.valueOf(_rtInterval.getStop() - _rtInterval.getStart()) });
	}

	/**
	 * The real-time monitor interval for the execution of this action.
	 * 
	 * @return The processor's real-time window
	 * for its run() call.
	 */
	public DateRange getRTInterval()
	{
		return _rtInterval;	
	}
	
	/**
	 * Returns true if the processor has terminated regardless of the reason.
	 * 
	 * @return Determines if this action has completed
	 */
	public boolean isDone()
	{
		return (_rtInterval.getStop() > 0);
	}

	/**
	 * Returns true if the processor has started
	 * run() function.
	 * 
	 * @return Determines if this action has started
	 */
	public boolean isRunning()
	{
		return (_rtInterval.getStart() > 0);
	}

	/**
	 * This should be used as a boolean flag for determining if the processor
	 * completed successfully.
	 *
	 * @return Whether or not the action executed without error
	 */
	public boolean isSuccess()
	{
		return _thrownExc == null;
	}

	/**
	 * If isSuccess() is false, this will contain the
	 * unexpected exception.
	 * 
	 * @return The exception indicating the failure
	 */
	public Throwable getThrownException()
	{
		return _thrownExc;
	}

	/**
	 * Name of the message bundle of this processor's logging resources (moved over from the
	 * lineage-B copy, whose processors override it).
	 */
	protected String getBundleName()
	{
		return LOG_RES.bundleName();
	}
}

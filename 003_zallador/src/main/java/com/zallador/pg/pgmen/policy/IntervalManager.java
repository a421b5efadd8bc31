/*
 * Keeps one lazily created interval manager and adds two recurring tasks to the pool it gets from
 * BaseIntervalManager, both inside the scheduleOtherTasks override. The QuotaSurvivalProcessor
 * singleton and a new StaleQuotaRemoveProcessor each get their own Schedule. Both schedules take
 * their frequency from the configured quota survival interval, in seconds, with no initial delay,
 * so the two tasks start together and repeat at the same period. The string constants name the
 * built-in data policies.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.Schedule;
import com.zallador.pg.pgmen.TimeUnit;
import com.zallador.pg.pgmen.config.PgMenConfiguration;
import com.zallador.pg.pgmen.processors.QuotaSurvivalProcessor;
import com.zallador.pg.pgmen.processors.StaleQuotaRemoveProcessor;

/**
 * Extends a base interval manager with some specific scheduling tasks.
 * 
 */
public class IntervalManager extends BaseIntervalManager
{
	/**
	 * Stays null until the first call to inst(), which then creates the single instance.
	 */
	private static IntervalManager _me = null;
	
	public static final String LICENSE_DATA_POLICY_NAME =
		"_licenseDataPolicy_";

	public static final String PERFORMANCE_DATA_POLICY_NAME =
		"_PerfDataPolicy_";

	public static final String JDBC_PERFORMANCE_DATA_POLICY_NAME =
		"_JdbcPerfDataPolicy_";

	public static final String APIPORTAL_PERFORMANCE_DATA_POLICY_NAME =
		"_PortalPerfDataPolicy_";

	public static final String ES_PERFORMANCE_DATA_POLICY_NAME =
		"_ESPerfDataPolicy_";

	public static final String CUSTOM_PERFORMANCE_DATA_POLICY_NAME =
		"_CustomPerfDataPolicy_";

	public static final String DES_PERFORMANCE_DATA_POLICY_NAME =
		"_DESPerfDataPolicy_";

	public static final String CS_UDDI_PERFORMANCE_DATA_POLICY_NAME =
		"_CSPerfDataPolicy_";

	/**
	 * Being synchronized stops two threads that call this at the same moment from each creating an
	 * instance.
	 */
	public static synchronized IntervalManager inst()
	{
		if (_me==null)
			_me = new IntervalManager();
		return _me;
	}
	
	@Override
	protected void scheduleOtherTasks(PgMenConfiguration pgmenConfig) 
	{
	  // The configured value is used as seconds because of setUnit below: a value of 60 starts the
	  // task at once and repeats it every 60 seconds.
	  int quotaSurvivalInterval = pgmenConfig.getQuotaSurvivalInterval();
		Schedule quotaSchedule = new Schedule();
		quotaSchedule.setFrequency(quotaSurvivalInterval);
		quotaSchedule.setInitialDelay(0);
		quotaSchedule.setUnit(TimeUnit.Seconds);
		// The survival task is one shared instance, while the stale remover gets a new object on
		// each scheduling call.
		QuotaSurvivalProcessor quotaSurvivalTask = QuotaSurvivalProcessor.getInstance();
		getPool().schedule(quotaSurvivalTask,quotaSchedule);
		
		//Schedule the stale quota-accumulator remover with the same 'quotaSurvivalInterval'.
		scheduleStaleQuotaAccumulatorRemover(pgmenConfig);
		
		
	}
	/**
	 * This method schedules stale quota accumulator remover i.e {@link StaleQuotaRemoveProcessor}
	 * @param pgMenConfiguration
	 */
	protected void scheduleStaleQuotaAccumulatorRemover(PgMenConfiguration pgMenConfiguration)
	{
	    // This reads the same interval as the survival task, so both tasks repeat at the same
	    // period.
	    int quotaSurvivalInterval = pgMenConfiguration.getQuotaSurvivalInterval();

	    Schedule quotaSchedule = new Schedule();
        quotaSchedule.setFrequency(quotaSurvivalInterval);
        quotaSchedule.setInitialDelay(0);
        quotaSchedule.setUnit(TimeUnit.Seconds);
        StaleQuotaRemoveProcessor quotaRemoveProcessor= new StaleQuotaRemoveProcessor();
        
        getPool().schedule(quotaRemoveProcessor, quotaSchedule);
	}
}

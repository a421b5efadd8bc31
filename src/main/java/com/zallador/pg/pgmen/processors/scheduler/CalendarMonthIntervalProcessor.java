/*
 * Calendar-month variant of the interval processor. When the timer fires, the parent's run loop
 * calls canBump for each policy action with the calendar_month unit. canBump decides whether that
 * action's current month interval has ended by this run's scheduled time, which the scheduler
 * fixes at construction.
 */
package com.zallador.pg.pgmen.processors.scheduler;

import com.zallador.apigateway.api.util.CommonUtils;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.pgmen.policy.PolicyAction;

import java.util.Date;
import java.util.concurrent.BlockingQueue;

public class CalendarMonthIntervalProcessor extends IntervalUnitProcessor {
	
	/**
	 * Scheduled run time in epoch milliseconds, taken from the scheduler's execution date when
	 * this task was built.
	 */
	long scheduledExecutionTIme = 0;
	public CalendarMonthIntervalProcessor(BlockingQueue<String> waitingQueue, long scheduledExecutionTime) {
		super(waitingQueue, "calendar_month");
		this.scheduledExecutionTIme = scheduledExecutionTime;
	}


	@Override
	public boolean canBump(PolicyAction policyAction) {
		try {
		/*
		 *  get the active accumulator for this policy action
		 *  get the start time and interval for this start time
		 *  get the interval end date
		 *  compare it with scheduledExecutionTIme
		 *  return true, if the end of this interval is not after the scheduledExecutionTIme
		*/
			Accumulator accumulator = getMetricAccumulatorCache().getActiveAccumulator(policyAction.getIncCacheKey().getApiId(), policyAction, -1);
			long startTime = accumulator.getTimeInterval().getStart();
			long actualEndDate = CommonUtils.getEndTimeForCalendarMonth(startTime, policyAction.getActualInterval());
			
			LOG_RES.logger().debugString(() -> "Start time - " + (new Date(startTime)) + " actual end for this - " + (new Date(actualEndDate)) +
					", current end time - " + (new Date(scheduledExecutionTIme)) + " for policy action - " + policyAction.getName() + 
					", actual interval unit - " + policyAction.getIntervalUnit() + 
					", actual interval - " + policyAction.getActualInterval());
			
			// An interval that ends exactly at the scheduled time counts as finished: an end of
			// 1000 with a scheduled time of 1000 bumps, while an end of 1001 does not.
			boolean canBump = actualEndDate <= scheduledExecutionTIme;
			
			LOG_RES.logger().debugString(() -> "Can bump policy action - " + policyAction.getName() + " - " + canBump);
			
			return canBump;
		}catch(Exception ex) {
			LOG_RES.logger().errorString(() -> "While calculating the eviction for policy action - " + policyAction.getName() + ", interval unit - " + policyAction.getIntervalUnit() + ", ex - " + ex.getMessage());
			LOG_RES.logger().debugStackTrace(() -> "While calculating the eviction for policy action - " + policyAction.getName() + ", interval unit - " + policyAction.getIntervalUnit() + ", ex - " + ex.getMessage(), ex);
		}
		
		return false;
	}
}

/*
 * Computes calendar-week run dates for the eviction task and builds the task from the last
 * computed date. Both initialSchedule and nextSchedule go through getExecutionDate, which stores
 * the date in executionDate for getTimerTask to use.
 */
package com.zallador.pg.pgmen.processors.scheduler;

import com.zallador.apigateway.packages.IntervalProcessorHelper;
import com.zallador.pg.common.BaseCommonUtils;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class CalendarWeekIntervalScheduler extends IntervalUnitScheduler {

	Date executionDate;
	@Override
	public Date initialSchedule() {
		return getExecutionDate(new Date());
	}

	@Override
	public Date nextSchedule(Date previousExecutionDate) {
		return getExecutionDate(previousExecutionDate);
	}
	
	private Date getExecutionDate(Date previousExecutionDate) {
		// The start-day setting is read at every scheduling, so a changed setting applies from the
		// next computed date onward.
		String startDayOfTheWeek = BaseCommonUtils.getStartDayOfTheWeekConfig();
		LOG_RES.logger().info("0206.8889", new Object[]{"Start day of the week is defined as  -" + startDayOfTheWeek});
		executionDate = IntervalProcessorHelper.getNextExecutionForCalendarWeek(previousExecutionDate, startDayOfTheWeek);
		
		LOG_RES.logger().info("0206.8889", new Object[]{"Next execution of eviction of policy action for calendar week Interval Unit -" + executionDate});
		return executionDate;
	}

	@Override
	public TimerTask getTimerTask(BlockingQueue<String> waitingQueue) {
		return new CalendarWeekIntervalProcessor(waitingQueue, executionDate.getTime());
	}

	@Override
	public String getThreadName() {	return "Calendar Week Interval Scheduler";	}
}

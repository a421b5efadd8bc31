/*
 * Computes the run dates for the calendar-month eviction task and builds that task. executionDate
 * holds the latest date from initialSchedule or nextSchedule, and getTimerTask passes it to the
 * new processor. One of those two methods must therefore run before getTimerTask, and the base
 * scheduler keeps that order.
 */
package com.zallador.pg.pgmen.processors.scheduler;

import com.zallador.apigateway.packages.IntervalProcessorHelper;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;

public class CalendarMonthIntervalScheduler extends IntervalUnitScheduler {

	Date executionDate;
	@Override
	public Date initialSchedule() {
		// Starts from the current time and passes 0 as the helper's second argument, while
		// nextSchedule passes 1 and starts from the previous execution date.
		executionDate = IntervalProcessorHelper.getNextExecutionForCalendarMonth(new Date(), 0);
		
		LOG_RES.logger().info("0206.8889", new Object[]{"Next execution of eviction of policy action for calendar month Interval Unit -" + executionDate});
		return executionDate;
	}

	@Override
	public Date nextSchedule(Date previousExecutionDate) {
		//getting next execution
		executionDate = IntervalProcessorHelper.getNextExecutionForCalendarMonth(previousExecutionDate, 1);
		
		LOG_RES.logger().info("0206.8889", new Object[]{"Next execution of eviction of policy action for calendar month Interval Unit -" + executionDate});
		return executionDate;
	}

	@Override
	public TimerTask getTimerTask(BlockingQueue<String> waitingQueue) {
		return new CalendarMonthIntervalProcessor(waitingQueue, executionDate.getTime());
	}

	@Override
	public String getThreadName() {	return "Calendar Month Interval Scheduler";	}
}

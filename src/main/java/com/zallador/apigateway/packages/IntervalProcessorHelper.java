package com.zallador.apigateway.packages;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;
import java.util.Locale;

/**
 * Computes when the calendar week and calendar month interval processors run next: at midnight
 * (default time zone) of the first day of a month, or of the configured first day of the week.
 */
public final class IntervalProcessorHelper {

	private IntervalProcessorHelper() {
	}

	/**
	 * The first start of a month at or after the given date moved on by monthOffset months. With
	 * offset 0 a date within a month gives the start of the next month; with offset 1 the start of
	 * a month gives the start of the following month.
	 */
	public static Date getNextExecutionForCalendarMonth(Date from, int monthOffset) {
		ZoneId zone = ZoneId.systemDefault();
		ZonedDateTime time = from.toInstant().atZone(zone).plusMonths(monthOffset);
		ZonedDateTime monthStart = time.toLocalDate().withDayOfMonth(1).atStartOfDay(zone);
		if (monthStart.isBefore(time)) {
			monthStart = monthStart.plusMonths(1);
		}
		return Date.from(monthStart.toInstant());
	}

	/**
	 * The first midnight of the given day of the week (for example "MONDAY") strictly after the
	 * given date.
	 */
	public static Date getNextExecutionForCalendarWeek(Date from, String startDayOfTheWeek) {
		ZoneId zone = ZoneId.systemDefault();
		DayOfWeek startDay = DayOfWeek.valueOf(startDayOfTheWeek.trim().toUpperCase(Locale.US));
		LocalDateTime time = LocalDateTime.ofInstant(from.toInstant(), zone);
		LocalDate next = time.toLocalDate().with(TemporalAdjusters.next(startDay));
		return Date.from(next.atStartOfDay(zone).toInstant());
	}
}

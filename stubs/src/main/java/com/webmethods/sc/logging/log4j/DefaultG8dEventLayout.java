// Stand-in for the maker's shared logging component (log4j 1.2 flavour): the default log4j 1.2 layout of
// the journal log (date and time in the layout's locale, level, logger, message).
package com.webmethods.sc.logging.log4j;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * One line per event: {@code <date time> [<level>] <logger> - <message>}, the date and time formatted
 * for the layout's locale. The appender writes the throwable after the line.
 */
public class DefaultG8dEventLayout extends Layout {

	private final Locale locale;

	public DefaultG8dEventLayout(Locale locale) {
		this.locale = locale;
	}

	@Override
	public String format(LoggingEvent event) {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
		return df.format(new Date(event.getTimeStamp())) + " [" + event.getLevel() + "] " + event.getLoggerName()
				+ " - " + event.getRenderedMessage() + LINE_SEP;
	}

	@Override
	public boolean ignoresThrowable() {
		return true;
	}

	@Override
	public void activateOptions() {
	}
}

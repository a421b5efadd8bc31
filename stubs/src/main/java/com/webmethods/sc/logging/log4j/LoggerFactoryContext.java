// Stand-in for the maker's shared logging component (log4j 1.2 flavour): the context of a logger factory
// (event source id and type, base logger name under which the journal loggers are created).
package com.webmethods.sc.logging.log4j;

import java.io.File;
import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;

/**
 * Event source id and type and the base logger name of a logger factory.
 */
public class LoggerFactoryContext {

	private final String eventSourceId;
	private final String eventSourceType;
	private final String baseLoggerName;

	private LoggerFactoryContext(String eventSourceId, String eventSourceType, String baseLoggerName) {
		this.eventSourceId = eventSourceId;
		this.eventSourceType = eventSourceType;
		this.baseLoggerName = baseLoggerName;
	}

	public static LoggerFactoryContext getInstance(String eventSourceId, String eventSourceType, String baseLoggerName) {
		return new LoggerFactoryContext(eventSourceId, eventSourceType, baseLoggerName);
	}

	public String getEventSourceType() {
		return eventSourceType;
	}

	public String getBaseLoggerName() {
		return baseLoggerName;
	}

	/**
	 * Directory of the first file appender that the base logger (or, failing that, the root logger)
	 * writes to; the working directory when they write to no file.
	 */
	public String getLogDirectoryName() {
		Logger[] loggers = {Logger.getLogger(baseLoggerName), Logger.getRootLogger()};
		for (Logger logger : loggers) {
			for (Enumeration<?> e = logger.getAllAppenders(); e.hasMoreElements();) {
				Appender a = (Appender) e.nextElement();
				if (a instanceof FileAppender && ((FileAppender) a).getFile() != null) {
					return new File(((FileAppender) a).getFile()).getAbsoluteFile().getParent();
				}
			}
		}
		return new File(".").getAbsoluteFile().getParent();
	}
}

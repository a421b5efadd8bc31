// Stand-in for the maker's shared logging component (log4j 2 flavour): the context of a logger factory
// (event source id and type, base logger name under which the journal loggers are created).
package com.webmethods.sc.logging.log4j2.logger;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;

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
	 * Directory of the first file appender of the log4j 2 configuration; the working directory when
	 * it writes to no file.
	 */
	public String getLogDirectoryName() {
		Object ctx = LogManager.getContext(false);
		if (ctx instanceof LoggerContext) {
			for (Appender a : ((LoggerContext) ctx).getConfiguration().getAppenders().values()) {
				String file = a instanceof FileAppender ? ((FileAppender) a).getFileName()
						: a instanceof RollingFileAppender ? ((RollingFileAppender) a).getFileName() : null;
				if (file != null) {
					return new File(file).getAbsoluteFile().getParent();
				}
			}
		}
		return new File(".").getAbsoluteFile().getParent();
	}
}

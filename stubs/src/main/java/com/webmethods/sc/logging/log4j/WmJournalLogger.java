// Stand-in for the maker's shared logging component (log4j 1.2 flavour): the journal logger, which writes
// messages looked up by key in its context's resource bundle through a log4j 1.2 logger.
package com.webmethods.sc.logging.log4j;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Writes a line per call through the log4j 1.2 logger {@code <base logger>.<component>.<sub-component>}.
 * A call names a message key and its parameters; the text is the key's pattern from the context's bundle
 * filled in with MessageFormat, or the key and the parameters when the bundle or the key is missing. The
 * {@code ...String} methods write the given text as it is. Levels are those of the log4j logger.
 */
public class WmJournalLogger {

	private static final String FQCN = WmJournalLogger.class.getName();

	private final WmLoggerContext context;
	private final ClassLoader loader;
	private final Logger logger;

	WmJournalLogger(LoggerFactoryContext factoryContext, WmLoggerContext context, ClassLoader loader) {
		this.context = context;
		this.loader = loader;
		this.logger = Logger.getLogger(factoryContext.getBaseLoggerName() + "." + context.getComponentId() + "."
				+ context.getSubcomponentId());
	}

	public Logger getLog4jLogger() {
		return logger;
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public void log(Level level, String key, Object[] params) {
		write(level, key, params, null);
	}

	public void fatal(String key) { write(Level.FATAL, key, null, null); }
	public void fatal(String key, Object... params) { write(Level.FATAL, key, params, null); }
	public void fatal(String key, Throwable t) { write(Level.FATAL, key, null, t); }
	public void fatal(String key, Object param, Throwable t) { write(Level.FATAL, key, new Object[] {param}, t); }
	public void fatal(String key, Object[] params, Throwable t) { write(Level.FATAL, key, params, t); }

	public void error(String key) { write(Level.ERROR, key, null, null); }
	public void error(String key, Object... params) { write(Level.ERROR, key, params, null); }
	public void error(String key, Throwable t) { write(Level.ERROR, key, null, t); }
	public void error(String key, Object param, Throwable t) { write(Level.ERROR, key, new Object[] {param}, t); }
	public void error(String key, Object[] params, Throwable t) { write(Level.ERROR, key, params, t); }

	public void warn(String key) { write(Level.WARN, key, null, null); }
	public void warn(String key, Object... params) { write(Level.WARN, key, params, null); }
	public void warn(String key, Throwable t) { write(Level.WARN, key, null, t); }
	public void warn(String key, Object param, Throwable t) { write(Level.WARN, key, new Object[] {param}, t); }
	public void warn(String key, Object[] params, Throwable t) { write(Level.WARN, key, params, t); }

	public void info(String key) { write(Level.INFO, key, null, null); }
	public void info(String key, Object... params) { write(Level.INFO, key, params, null); }
	public void info(String key, Throwable t) { write(Level.INFO, key, null, t); }
	public void info(String key, Object param, Throwable t) { write(Level.INFO, key, new Object[] {param}, t); }
	public void info(String key, Object[] params, Throwable t) { write(Level.INFO, key, params, t); }

	public void debug(String key) { write(Level.DEBUG, key, null, null); }
	public void debug(String key, Object... params) { write(Level.DEBUG, key, params, null); }
	public void debug(String key, Throwable t) { write(Level.DEBUG, key, null, t); }
	public void debug(String key, Object param, Throwable t) { write(Level.DEBUG, key, new Object[] {param}, t); }
	public void debug(String key, Object[] params, Throwable t) { write(Level.DEBUG, key, params, t); }

	public void trace(String key) { write(Level.TRACE, key, null, null); }
	public void trace(String key, Object... params) { write(Level.TRACE, key, params, null); }
	public void trace(String key, Throwable t) { write(Level.TRACE, key, null, t); }
	public void trace(String key, Object param, Throwable t) { write(Level.TRACE, key, new Object[] {param}, t); }
	public void trace(String key, Object[] params, Throwable t) { write(Level.TRACE, key, params, t); }

	public void errorString(String text) { writeText(Level.ERROR, text, null); }
	public void infoString(String text) { writeText(Level.INFO, text, null); }
	public void warnString(String text) { writeText(Level.WARN, text, null); }
	public void debugString(String text) { writeText(Level.DEBUG, text, null); }
	public void traceString(String text) { writeText(Level.TRACE, text, null); }

	/**
	 * Writes text and t's stack trace at ERROR.
	 */
	public void errorStackTrace(String text, Throwable t) { writeText(Level.ERROR, text, t); }

	private void writeText(Level level, String text, Throwable t) {
		if (logger.isEnabledFor(level)) {
			logger.log(FQCN, level, "[" + context.getComponentId() + "] " + text, t);
		}
	}

	private void write(Level level, String key, Object[] params, Throwable t) {
		if (!logger.isEnabledFor(level)) {
			return;
		}
		String pattern = null;
		if (key != null && context.getResourceBundleName() != null) {
			try {
				pattern = ResourceBundle.getBundle(context.getResourceBundleName(), Locale.getDefault(),
						loader != null ? loader : ClassLoader.getSystemClassLoader()).getString(key);
			} catch (MissingResourceException e) {
				pattern = null;
			}
		}
		String text;
		if (pattern == null) {
			text = "[" + context.getComponentId() + "] " + key
					+ (params == null || params.length == 0 ? "" : " " + Arrays.deepToString(params));
		} else {
			String message = pattern;
			if (params != null && params.length > 0) {
				try {
					message = new MessageFormat(pattern, Locale.getDefault()).format(params);
				} catch (IllegalArgumentException e) {
					message = pattern + " " + Arrays.deepToString(params);
				}
			}
			text = "[" + context.getComponentId() + "." + key + "] " + message;
		}
		logger.log(FQCN, level, text, t);
	}
}

package com.zallador.pg.logging.provider;

/**
 * The logger that classes obtain from their {@link ILoggingResources}. Keyed methods take a message key
 * of the resource bundle; the *String methods log plain text; the LazyDebugString forms build their text only
 * when the level is enabled.
 */
public interface ILogger {

	/**
	 * Supplies the text of a log line on demand, so that it is built only when it is logged.
	 */
	@FunctionalInterface
	public interface LazyDebugString {
		String getLogString();
	}

	void error(String inKey);

	void error(String inKey, Throwable inExcept);

	void error(String inKey, Object[] inParams);

	void error(String inKey, Object[] inParams, Throwable inExcept);

	void error(String inKey, String inParam);

	void error(String inKey, String inParam, Throwable inExcept);

	void errorString(String error);

	void errorString(LazyDebugString inMessage);

	void errorStackTrace(String txt, Throwable t);

	void warn(String inKey);

	void warn(String inKey, Throwable inExcept);

	void warn(String inKey, Object... inParams);

	void warn(String inKey, Object[] inParams, Throwable inExcept);

	void warn(String inKey, String inParam);

	void warnString(String inMessage);

	void info(String inKey);

	void info(String inKey, Throwable inExcept);

	void info(String inKey, Object... inParams);

	void info(String inKey, Object[] inParams, Throwable inExcept);

	void info(String inKey, String inParam);

	void infoString(String msg);

	void infoString(LazyDebugString inMessage);

	void debug(String inKey);

	void debug(String inKey, Throwable inExcept);

	void debug(String inKey, Object... inParams);

	void debug(String inKey, Object[] inParams, Throwable inExcept);

	void debug(String inKey, String inParam);

	void debugString(String inMessage);

	void debugString(LazyDebugString inMessage);

	void debugStackTrace(String txt, Throwable t);

	void debugStackTrace(LazyDebugString txt, Throwable t);

	void trace(String inKey);

	void trace(String inKey, Throwable inExcept);

	void trace(String inKey, Object... inParams);

	void trace(String inKey, Object[] inParams, Throwable inExcept);

	void trace(String inKey, String inParam);

	void traceString(String inMessage);

	void traceString(LazyDebugString inMessage);

	boolean isDebugEnabled();

	boolean isTraceEnabled();
}

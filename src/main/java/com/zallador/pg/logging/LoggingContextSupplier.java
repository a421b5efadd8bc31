package com.zallador.pg.logging;

/**
 * Holds, per thread, the logging context of the message being processed and the logger state. A thread that has
 * set no context gets null; every thread has its own logger state.
 */
public class LoggingContextSupplier {

	private static final LoggingContextSupplier _instance = new LoggingContextSupplier();

	private final ThreadLocal<ILoggingContext> context = new ThreadLocal<ILoggingContext>();

	private final ThreadLocal<LoggerState> state = new ThreadLocal<LoggerState>() {
		@Override
		protected LoggerState initialValue() {
			return new LoggerState();
		}
	};

	private LoggingContextSupplier() {
	}

	public static LoggingContextSupplier getInstance() {
		return _instance;
	}

	public ILoggingContext getContextForCurrentThread() {
		return context.get();
	}

	public void setContextForCurrentThread(ILoggingContext loggingContext) {
		context.set(loggingContext);
	}

	public LoggerState getStateForCurrentThread() {
		return state.get();
	}
}

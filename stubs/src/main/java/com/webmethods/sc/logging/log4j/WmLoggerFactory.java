// Stand-in for the maker's shared logging component (log4j 1.2 flavour): the factory that creates journal
// loggers under the base logger of its factory context.
package com.webmethods.sc.logging.log4j;

/**
 * Creates journal loggers named {@code <base logger>.<component>.<sub-component>}.
 */
public class WmLoggerFactory {

	private final LoggerFactoryContext context;

	private WmLoggerFactory(LoggerFactoryContext context) {
		this.context = context;
	}

	public static WmLoggerFactory getInstance(LoggerFactoryContext context) {
		return new WmLoggerFactory(context);
	}

	/**
	 * A journal logger for ctx; messages resolve from ctx's bundle through loader.
	 */
	public WmJournalLogger create(WmLoggerContext ctx, ClassLoader loader) {
		return new WmJournalLogger(context, ctx, loader);
	}

	@Override
	public String toString() {
		return "WmLoggerFactory[" + context.getEventSourceType() + ", " + context.getBaseLoggerName() + "]";
	}
}

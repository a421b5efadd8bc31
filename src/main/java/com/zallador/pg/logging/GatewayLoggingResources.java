/*
 * Each instance serves one logging facility. The constructor picks the class loader, looks up the
 * facility's code in a static map and creates one PGLogger from a logger context built of the
 * bundle, component id, code and loader. The getters then hand out that logger, the bundle name
 * and the loader, and the message methods build LocalizedMessage objects against the same bundle
 * and loader. Only the code map is shared between instances; the static block fills it once, and
 * it is only read afterwards.
 */
package com.zallador.pg.logging;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.provider.ILoggerProvider.LoggingFacility;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;

import java.util.EnumMap;

/**
 * The logging resources that the gateway's logger provider hands out: a {@link PGLogger} over the host journal
 * logger of the class's facility, and the messages of the gateway's message bundle.
 */
public class GatewayLoggingResources implements ILoggingResources {

	/**
	 * Used both for the logger context and, through bundleName(), for every LocalizedMessage built
	 * here.
	 */
	private static final String DEFAULT_BUNDLE = "com.zallador.pg.messages";

	/**
	 * Component id of the gateway's logger contexts.
	 */
	private static final String COMPONENT_ID = "YAI";

	/**
	 * Facility code (the message number range) of each logging facility.
	 */
	private static final EnumMap<LoggingFacility, String> _facilityCodes = new EnumMap<LoggingFacility, String>(LoggingFacility.class);

	static {
		// Codes need not be unique: CENTRASITE_DEPLOYMENT and INTEGRATION both map to "0030". A
		// facility left out of this map gets null as its code in the constructor.
		_facilityCodes.put(LoggingFacility.SERVICE_MANAGEMENT, "0001");
		_facilityCodes.put(LoggingFacility.POLICY_MANAGEMENT, "0002");
		_facilityCodes.put(LoggingFacility.APPLICATION_MANAGEMENT, "0003");
		_facilityCodes.put(LoggingFacility.ALIAS_MANAGEMENT, "0004");
		_facilityCodes.put(LoggingFacility.ADMINISTRATION, "0005");
		_facilityCodes.put(LoggingFacility.PACKAGE_MANAGEMENT, "0006");
		_facilityCodes.put(LoggingFacility.PORTAL_CONFIGURATION, "0007");
		_facilityCodes.put(LoggingFacility.PLAN_MANAGEMENT, "0008");
		_facilityCodes.put(LoggingFacility.RULE_MANAGEMENT, "0009");
		_facilityCodes.put(LoggingFacility.CORE, "0010");
		_facilityCodes.put(LoggingFacility.STAGE_MANAGEMENT, "0011");
		_facilityCodes.put(LoggingFacility.CACHING, "0012");
		_facilityCodes.put(LoggingFacility.CONFIGURATION, "0013");
		_facilityCodes.put(LoggingFacility.DATASPACE, "0014");
		_facilityCodes.put(LoggingFacility.CENTRASITE_DEPLOYMENT, "0030");
		_facilityCodes.put(LoggingFacility.INTEGRATION, "0030");
		_facilityCodes.put(LoggingFacility.CORE_RUNTIME, "0050");
		_facilityCodes.put(LoggingFacility.SERVICE_MANAGEMENT_CACHE, "0051");
		_facilityCodes.put(LoggingFacility.POLICY_MANAGEMENT_CACHE, "0052");
		_facilityCodes.put(LoggingFacility.APPLICATION_MANAGEMENT_CACHE, "0053");
		_facilityCodes.put(LoggingFacility.ALIAS_CACHE, "0054");
		_facilityCodes.put(LoggingFacility.ADMINISTRATION_CACHE, "0055");
		_facilityCodes.put(LoggingFacility.MEDIATORS, "0070");
		_facilityCodes.put(LoggingFacility.MED_LISTENER, "0100");
		_facilityCodes.put(LoggingFacility.TRANSPORT_LISTENERS, "0101");
		_facilityCodes.put(LoggingFacility.IAM, "0102");
		_facilityCodes.put(LoggingFacility.PAYLOAD_PROCESSING, "0103");
		_facilityCodes.put(LoggingFacility.ROUTING, "0104");
		_facilityCodes.put(LoggingFacility.RESPONSE_PROCESSING, "0105");
		_facilityCodes.put(LoggingFacility.MED_INSEQMSG, "0110");
		_facilityCodes.put(LoggingFacility.GATEWAY_IS, "0150");
		_facilityCodes.put(LoggingFacility.MEN, "0200");
		_facilityCodes.put(LoggingFacility.MEN_RUNTIME, "0201");
		_facilityCodes.put(LoggingFacility.MEN_ALERT, "0202");
		_facilityCodes.put(LoggingFacility.MEN_CACHE, "0203");
		_facilityCodes.put(LoggingFacility.MEN_INTERVAL_MGR, "0204");
		_facilityCodes.put(LoggingFacility.MEN_EVENTS, "0205");
		_facilityCodes.put(LoggingFacility.MEN_PROCESSORS, "0206");
		_facilityCodes.put(LoggingFacility.MEN_READERS, "0207");
		_facilityCodes.put(LoggingFacility.GATEWAY_COMMONS, "0300");
		_facilityCodes.put(LoggingFacility.ARCHIVE_EXPORT_IMPORT, "0600");
		_facilityCodes.put(LoggingFacility.WEBSOCKET, "0700");
		_facilityCodes.put(LoggingFacility.APPROVAL, "0800");
		_facilityCodes.put(LoggingFacility.EVENT_LOG_LOCAL, "0900");
	}

	/**
	 * Created once in the constructor; logger() returns this same instance on every call.
	 */
	protected final PGLogger _logger;

	protected final ClassLoader _loader;

	/**
	 * Passes null as the class, so the loader becomes that of GatewayLoggingResources.
	 */
	public GatewayLoggingResources(LoggingFacility lf) {
		this(null, lf);
	}

	/**
	 * @param inClass the class that logs; null stands for this class.
	 * @param lf the facility whose code the logger's messages carry.
	 */
	public GatewayLoggingResources(Class<?> inClass, LoggingFacility lf) {
		// With a class given, that class's own loader is kept, so both the logger context and the
		// messages resolve through it.
		_loader = (inClass != null ? inClass : GatewayLoggingResources.class).getClassLoader();
		// The facility picks the code, e.g. MEDIATORS gives "0070", which goes into the context
		// together with the bundle, the component id and the loader.
		WmLoggerContext ctx = WmLoggerContext.getInstance(DEFAULT_BUNDLE, COMPONENT_ID, _facilityCodes.get(lf), _loader);
		// The same logger factory context as the gateway's other loggers: host:server port, event source type,
		// base logger name.
		LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance("localhost:port", "WEBMETHODS", "IS");
		_logger = PGLoggerFactory.getInstance(lfCtx).create(ctx);
	}

	public PGLogger logger() {
		return _logger;
	}

	public String bundleName() {
		return DEFAULT_BUNDLE;
	}

	public ClassLoader loader() {
		return _loader;
	}

	/**
	 * Like the logger's lines, the message's parameters start with one empty parameter before those given.
	 */
	public String getLocalizedMessage(String message) {
		// The cast passes null as the parameter array itself, not as an array holding one null
		// element.
		return getLocalizedMessage(message, (Object[]) null);
	}

	public String getLocalizedMessage(String message, Object... inParams) {
		// Delegates to newMessage and returns only the resolved text, dropping the
		// LocalizedMessage object.
		return newMessage(message, inParams).getMessage();
	}

	public LocalizedMessage newMessage(String inKey) {
		return newMessage(inKey, (Object[]) null);
	}

	public LocalizedMessage newMessage(String inKey, Object... inParams) {
		// bundleName() and loader() are called instead of the fields, so a subclass that overrides
		// them changes where the message text is looked up.
		Object[] params = PGLogger.addParam("", inParams);
		return new LocalizedMessage(inKey, params, bundleName(), loader());
	}

	/**
	 * Builds the exception without throwing it; the caller decides whether to throw, log or wrap
	 * it.
	 */
	public Exception getPGException(Class<?> source, Throwable cause, String msg, Object... args) {
		return new PGException(source, cause, msg, args);
	}
}

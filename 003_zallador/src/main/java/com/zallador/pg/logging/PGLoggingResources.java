/*
 * Maps named logging facilities to a facility code and message bundle, builds gateway loggers from
 * them and resolves localized messages. A constructor given a class and facility name records that
 * class-to-facility link in a shared static map and picks the bundle and class loader. It then
 * creates an internal logger under the GATEWAY_COMMONS code, and init builds the facility's own
 * logger and loads its bundle. Static helpers look up bundle names, facility codes and bundles by
 * facility or by a registered class, and shutdown clears those class registrations. Message
 * methods add an empty mandatory parameter and switch to a locale-specific bundle when the user's
 * locale is mapped.
 */
package com.zallador.pg.logging;

import com.zallador.g11n.util.wmResourceBundleLoader;
import com.zallador.pg.common.IUserLocaleFinder;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j2.logger.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j2.logger.WmLoggerContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

public class PGLoggingResources implements ILoggingResources, ILoggerProvider {
	/**
	 * Platform line separator, used to break lines in the trace summary built in init.
	 */
	public static final String NL = System.getProperty("line.separator");

 
	
	/**
	 * Logger under facility code "0300" that init uses to report its own failures, so it must
	 * exist before init runs.
	 */
	protected PGLogger _myLogger;    
    /**
     * Facility logger returned by logger(); it stays null if init throws before the logger is
     * created.
     */
    protected PGLogger _logger;
    protected String _bundleName;
    /**
     * Static lookup from an exact Locale to a locale-specific bundle name; HashMap lookup uses
     * Locale.equals, so "ja" and "ja_JP" are separate keys and an unlisted locale finds nothing.
     */
    protected static HashMap<Locale,String> localeBundleMap = new HashMap<>();
    protected ClassLoader _loader;
    protected ResourceBundle _bundle;

    
    private static String BUNDLE_PACKAGE = "com.zallador.pg";
    private static String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";
    

    /**
     * Facility name to facility code and bundle, filled only in the static initializer and read
     * everywhere else.
     */
    static final HashMap<String, GatewayLoggingComp> _facilityToGLCHash;
    /**
     * Filled by each constructor call; registering the same class again replaces its earlier
     * facility name.
     */
    static final Map<Class<?>, String> _classToFacilityHash;
    public static final String FACILITY_PROPERTY_FILE_NAME = "com.zallador.pg.APIGatewayFacilitiesBundle";
    
    static {
    	localeBundleMap.put(Locale.JAPANESE, BUNDLE_PACKAGE + ".messages_ja");
    	localeBundleMap.put(Locale.JAPAN, BUNDLE_PACKAGE + ".messages_ja_JP");    	
    	localeBundleMap.put(new Locale("ar", "IQ"), BUNDLE_PACKAGE + ".messages_ar_IQ");     	

    	// Codes are grouped by range (0001-0014 management, 0051-0055 caches, 0101-0150 runtime,
    	// 0200-0207 MEN and so on), and every entry uses DEFAULT_BUNDLE.
    	_facilityToGLCHash = new HashMap<String, GatewayLoggingComp>();

        _facilityToGLCHash.put(LoggingFacility.SERVICE_MANAGEMENT.name(), new GatewayLoggingComp("0001", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.POLICY_MANAGEMENT.name(), new GatewayLoggingComp("0002", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.APPLICATION_MANAGEMENT.name(), new GatewayLoggingComp("0003", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.ALIAS_MANAGEMENT.name(), new GatewayLoggingComp("0004", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.ADMINISTRATION.name(), new GatewayLoggingComp("0005", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.PACKAGE_MANAGEMENT.name(), new GatewayLoggingComp("0006", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.PORTAL_CONFIGURATION.name(), new GatewayLoggingComp("0007", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.PLAN_MANAGEMENT.name(), new GatewayLoggingComp("0008", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.RULE_MANAGEMENT.name(), new GatewayLoggingComp("0009", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.STAGE_MANAGEMENT.name(), new GatewayLoggingComp("0011", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.CENTRASITE_DEPLOYMENT.name(), new GatewayLoggingComp("0030", DEFAULT_BUNDLE));

        _facilityToGLCHash.put(LoggingFacility.SERVICE_MANAGEMENT_CACHE.name(), new GatewayLoggingComp("0051", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.POLICY_MANAGEMENT_CACHE.name(), new GatewayLoggingComp("0052", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.APPLICATION_MANAGEMENT_CACHE.name(), new GatewayLoggingComp("0053", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.ALIAS_CACHE.name(), new GatewayLoggingComp("0054", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.ADMINISTRATION_CACHE.name(), new GatewayLoggingComp("0055", DEFAULT_BUNDLE));

        _facilityToGLCHash.put(LoggingFacility.TRANSPORT_LISTENERS.name(), new GatewayLoggingComp("0101", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.IAM.name(), new GatewayLoggingComp("0102", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.PAYLOAD_PROCESSING.name(), new GatewayLoggingComp("0103", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.ROUTING.name(), new GatewayLoggingComp("0104", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.RESPONSE_PROCESSING.name(), new GatewayLoggingComp("0105", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.GATEWAY_IS.name(), new GatewayLoggingComp("0150", DEFAULT_BUNDLE));

        _facilityToGLCHash.put(LoggingFacility.MEN.name(), new GatewayLoggingComp("0200", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_RUNTIME.name(), new GatewayLoggingComp("0201", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_ALERT.name(), new GatewayLoggingComp("0202", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_CACHE.name(), new GatewayLoggingComp("0203", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_INTERVAL_MGR.name(), new GatewayLoggingComp("0204", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_EVENTS.name(), new GatewayLoggingComp("0205", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_PROCESSORS.name(), new GatewayLoggingComp("0206", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.MEN_READERS.name(), new GatewayLoggingComp("0207", DEFAULT_BUNDLE));

        _facilityToGLCHash.put(LoggingFacility.GATEWAY_COMMONS.name(), new GatewayLoggingComp("0300", DEFAULT_BUNDLE));
        
        _facilityToGLCHash.put(LoggingFacility.ARCHIVE_EXPORT_IMPORT.name(), new GatewayLoggingComp("0600", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.WEBSOCKET.name(), new GatewayLoggingComp("0700", DEFAULT_BUNDLE));
		_facilityToGLCHash.put(LoggingFacility.APPROVAL.name(), new GatewayLoggingComp("0800", DEFAULT_BUNDLE));
		_facilityToGLCHash.put(LoggingFacility.EVENT_LOG_LOCAL.name(), new GatewayLoggingComp("0900", DEFAULT_BUNDLE));
        
        _facilityToGLCHash.put(LoggingFacility.CACHING.name(), new GatewayLoggingComp("0012", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.CONFIGURATION.name(), new GatewayLoggingComp("0013", DEFAULT_BUNDLE));
        _facilityToGLCHash.put(LoggingFacility.DATASPACE.name(), new GatewayLoggingComp("0014", DEFAULT_BUNDLE));
        
        // This map is populated when loggers are added.  It maps from a class to the name of the type of
        // logger it is associated with 
    	_classToFacilityHash = Collections.synchronizedMap(new HashMap<Class<?>, String> ());
    }
   
    
    /**
     * Leaves every instance field null, so logger() returns null and bundleName() falls back to a
     * null bundle name.
     */
    public PGLoggingResources(){
    	
    }
    
    /**
     * A null class is replaced by PGLoggingResources.class when getClass resolves it.
     */
    public PGLoggingResources(LoggingFacility lf) {
    	this(null, lf);
    }
    public PGLoggingResources(Class<?> inClass, LoggingFacility lf) {
        this(inClass, lf.name());
    }

    public PGLoggingResources(Class<?> inClass, String facilityName) {

    	Class<?> useClass = getClass(inClass);
    	

        // Registering here lets the static getBundleName(Class) and getResourceBundle(Class)
        // resolve this class later.
        _classToFacilityHash.put(useClass, facilityName);
        
        // A facility name missing from the map gives null here, and the next line then throws
        // NullPointerException after the class was already registered above.
        GatewayLoggingComp GLC = _facilityToGLCHash.get(facilityName);        
        _bundleName = GLC.getBundleName();
        // Bundles are looked up through the loader of the given class.
        _loader = useClass.getClassLoader(); 
        // Must follow the two assignments above, because getLoggerContext reads _bundleName and
        // _loader.
        _myLogger = createMyLogger();

        // Passes the facility code, for example "0104" for ROUTING.
        init(GLC.getFacilityCode());
    }


	
	/**
	 * Builds a logger context from bundle, component ID "YAI", facility code and loader, creates
	 * _logger through the factory, then loads the bundle; any Throwable is caught and logged under
	 * key "0300.0005", which leaves _logger or _bundle null.
	 */
	private void init(String facility) {
		
		try {
				WmLoggerContext ctx = WmLoggerContext.getInstance(_bundleName, getComponentID(), facility, _loader);

				String inId = "localhost:port";				
			    String inType = "WEBMETHODS";
			    String inLoggerName = "IS";
				LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
				
				PGLoggerFactory glf = PGLoggerFactory.getInstance(lfCtx);

				_logger = glf.create(ctx);
				
				if (_myLogger.isTraceEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("********************************").append(NL);
					sb.append("  Logger factory Context").append(NL);
					sb.append("     Base logger Name  : ").append(lfCtx.getBaseLoggerName()).append(NL);
					sb.append("     Log Directory Name:").append(lfCtx.getLogDirectoryName()).append(NL);
					sb.append("     Event Source Type :").append(lfCtx.getEventSourceType()).append(NL);
					
					sb.append("  Logger Context").append(NL);
					sb.append("     Component ID     : ").append(ctx.getComponentId()).append(NL);
					sb.append("     Sub Component ID : ").append(ctx.getSubcomponentId()).append(NL);
					sb.append("     Resource Bundle : ").append(ctx.getResourceBundleName()).append(NL);
					
					sb.append("  Logger Factory").append(NL);
					sb.append("     TOString  : ").append(glf).append(NL);
					
					sb.append("********************************");

				}				
				// Loads with the JVM default locale; the user's locale only affects bundleName().
				_bundle = getResourceBundle(_bundleName, _loader);

		} catch(Throwable t) {
			_myLogger.error("0300.0005", new Object[]{t.getLocalizedMessage()}, t);
		}
	}
    /**
     * Uses this instance's bundle and loader but the GATEWAY_COMMONS facility code "0300", so its
     * messages come from the same bundle as the facility logger.
     */
    private PGLogger createMyLogger() { 

		GatewayLoggingComp glc = _facilityToGLCHash.get(LoggingFacility.GATEWAY_COMMONS.name());
		WmLoggerContext ctx = getLoggerContext(glc);

		String inId = "localhost:port";				
	    String inType = "WEBMETHODS";
	    String inLoggerName = "IS";
		LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);
		PGLoggerFactory glf = PGLoggerFactory.getInstance(lfCtx);
		return glf.create(ctx);
    }


    /**
     * Reads _bundleName and _loader, so it only works once the constructor has set both.
     */
    protected WmLoggerContext getLoggerContext(GatewayLoggingComp glc) {

        return WmLoggerContext.getInstance(_bundleName, getComponentID(), glc.getFacilityCode(), _loader);
    }

    /**
     * Always resolves against Locale.getDefault(), not the caller's locale.
     */
    protected static ResourceBundle getResourceBundle(String inBundleName, ClassLoader inLoader) {
        return wmResourceBundleLoader.getBundle(inBundleName, Locale.getDefault(), inLoader);
    }

    
    /**
     * Never returns null: a null class becomes PGLoggingResources.class.
     */
    private static Class<?> getClass(Class<?> inClass) {

        Class<?> useClass = inClass;
        if (useClass == null) {
            useClass = PGLoggingResources.class;
        }
        return useClass;
    }
    
	public Exception getPGException(Class<?> source, Throwable cause, String msg, Object... args) {
		return new PGException(source, cause, msg, args);
	}

	/**
	 * Both lookup methods throw, so this instance cannot hand out other facilities' resources.
	 */
	public ILoggingResources getLoggingResources(LoggingFacility facility) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ILoggingResources getLoggingResources(Class c, LoggingFacility facility) {
		throw new UnsupportedOperationException();
	}
    
    
    /**
     * Immutable pair of a facility code and the bundle name holding that facility's messages.
     */
    protected static class GatewayLoggingComp {
        String _facCode;
        String _bundleName;
        
        public GatewayLoggingComp(String facilityCode, String bundleName) {
            _facCode = facilityCode;
            _bundleName = bundleName;
        }
        
        public String getBundleName() {
            return _bundleName;
        }
        
        public String getFacilityCode() {
            return _facCode;
        }
    }
	
    /**
     * Clears only class registrations; afterwards getBundleName(Class) falls back to
     * DEFAULT_BUNDLE and getResourceBundle(Class) returns null until constructors register classes
     * again.
     */
    public static void shutdown() {
        _classToFacilityHash.clear();
    }
    
    /**
     * Component ID placed in every logger context this class builds.
     */
    public static final String getComponentID() {
        return "YAI";
    }

	@Override
	public PGLogger logger() {

		return _logger;
	}


	public String bundleName() {
		
        // The locale finder is fetched per call, so each message follows the current user's
        // locale; without that bean, the facility bundle is used.
        IUserLocaleFinder localeFinder = (IUserLocaleFinder) ConfigProvider.getInstance().getBeanProvider().getBean("userLocaleFinder");
        if (localeFinder == null) {
            return _bundleName;
        } else {
        	// Use the locale-specific bundle if one is mapped for the user's locale
        	String bundleName = localeBundleMap.get(localeFinder.getUserLocale());  
            if (bundleName == null) {
            	return _bundleName;
            } else {
            	// For example a user locale of Locale.JAPAN gives
            	// "com.zallador.pg.messages_ja_JP", while Locale.FRENCH has no entry and falls
            	// back to _bundleName.
            	return bundleName;
            }
        }
	}

	public ClassLoader loader() {
		
		return _loader;
	}
	
	public ResourceBundle bundle() {
		
		return _bundle;
	}
	
    @Override
    public String getLocalizedMessage(String message, Object [] inParams) {
        LocalizedMessage msg = newMessage(message, inParams);
        return msg.getMessage();
    }

    public String getLocalizedMessage(String message) {
        LocalizedMessage msg = newMessage(message);
        return msg.getMessage();
    }
        
    /**
     * Passes an empty string as the only parameter so the message always carries the mandatory log
     * parameter.
     */
    public LocalizedMessage newMessage(String inKey) {
        String mandatoryLogParam = "";
        return new LocalizedMessage(inKey, new Object[]{mandatoryLogParam}, bundleName(), loader());
    }    

    public LocalizedMessage newMessage(String inKey, Object [] inParams) {
        String mandatoryLogParam = "";
        // PGLogger.addParam combines the empty mandatory parameter with the caller's parameters
        // before formatting.
        Object [] params = PGLogger.addParam(mandatoryLogParam, inParams);
        return new LocalizedMessage(inKey, params, bundleName(), loader());
    }

    
    public static String  getBundleName(LoggingFacility lf) {
        return getBundleName(lf.name());
    }

   /**
    * Unknown names fall back to DEFAULT_BUNDLE, "com.zallador.pg.messages", so this never
    * returns null. Every mapped facility currently uses that bundle too.
    */
   public static String getBundleName(String facilityName) {
        String bn = null;
        GatewayLoggingComp glc = _facilityToGLCHash.get(facilityName);
        if (glc != null) {
            bn = glc.getBundleName();
        } else {
            bn = DEFAULT_BUNDLE;
        }
        return bn;
    }


    /**
     * A null class is treated as PGLoggingResources.class; a class never registered by a
     * constructor gets DEFAULT_BUNDLE.
     */
    public static String getBundleName(Class<?> inClass) {

        String bn = null;
        // getClass never returns null, so the branch below always runs and the result is never
        // null.
        Class<?> useClass = getClass(inClass);
        if (useClass != null) {
            GatewayLoggingComp glc = getGLCForClass(useClass);
            if (glc != null) {
                bn = glc.getBundleName();
            } else {
                bn = DEFAULT_BUNDLE;
            }
        }
        return bn;
    }
    
    /**
     * Two-step lookup: class to facility name through the registrations, then facility name to its
     * pair; null if either step finds nothing.
     */
    private static GatewayLoggingComp getGLCForClass(Class<?> cl) {
        GatewayLoggingComp glc = null;
        String facilityName = _classToFacilityHash.get(cl);
        if (facilityName != null) {
            glc = _facilityToGLCHash.get(facilityName);
        }
        return glc;
    }
 
    /**
     * Unlike getBundleName(Class), this returns null for an unregistered class instead of falling
     * back to DEFAULT_BUNDLE; it loads with the class's own loader and the default locale.
     */
    public static ResourceBundle getResourceBundle(Class<?> inClass) {
        ResourceBundle rb = null;
        Class<?> useClass = getClass(inClass);
        if (useClass !=  null) {
            GatewayLoggingComp glc = getGLCForClass(useClass);
            if (glc != null) {
                String bundleName = glc.getBundleName();
                ClassLoader loader = useClass.getClassLoader();
                rb = getResourceBundle(bundleName, loader);
            } 
        } 
        return rb;
    }
    
    public static String getFacilityCode(LoggingFacility lf) {
        return getFacilityCode(lf.name());
    }
    
    /**
     * Returns "<unknown>" for a null or unmapped name, so the result is never null; for example
     * "IAM" gives "0102".
     */
    public static String getFacilityCode(String facilityName) {
        String retVal = "<unknown>";
        
        if (facilityName != null) {
            GatewayLoggingComp loggingComp = _facilityToGLCHash.get(facilityName);
            
            if (loggingComp != null) {
                retVal = loggingComp.getFacilityCode();
            }
        }
        
        return retVal;
    }
    
    /**
     * printStackTrace writes the whole trace, including the chain of causes, into the string
     * buffer.
     */
    public String getExceptionAsString(Throwable t) {
    	StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    t.printStackTrace(pw);
	    return sw.toString(); // stack trace as a string
    }
}

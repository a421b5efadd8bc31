package com.zallador.pg.logging;

import com.zallador.g11n.util.wmResourceBundleLoader;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.LoggerFactoryContext;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.webmethods.sc.logging.log4j.WmLoggerContext;
import com.webmethods.sc.logging.log4j.WmLoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * <p>
 * This class consolidates logging resources for a given class and provides useful methods for obtaining resources and
 * for logging messages.
 * </p>
 * <p>
 * <strong>Usage</strong>. The class is meant to be instantiated and stored for later use. Typically you will declare a logging resource
 * in a class via code like this.
 * <code>
 * static PGLoggingResources LOG_RES = new PGLoggingResources(MyClass.class,PGLogginResources.LoggingFacility.MEDIATORS);
 * </code>
 * <p/>
 * For Logging, Logging Key values to use for the messages are looked up from the international message bundle by means of a String Key, which is stored in the bundle properties file as
 * <ul>
 * <li>Key=Value</li>
 * <ul>
 * where Key is the message key that you give to LOG_RES to obtain the message or to log with, and Value is the message number that you want to see in the log. To log without International message lookup you pass in a value as something like '0070.0001;' - just pass the literal string in quotes as the message key.
 * </p>
 * <p>
 * Usage is as follows
 * <code>
 * static PGLoggingResources LOG_RES = new PGLoggingResources(MyClass.class, PGLogginResources.LoggingFacility.MEDIATORS);
 * // some code
 * LOG_RES.logger().error("0070.0001", new String[]{param1,param2}, LOG_RES.bundle());
 * //some more code
 * LOG_RES.logger().warn("0070.0002","this is my hard coded warning message",LOG_RES.bundle());
 * </code>
 * <p/>
 * For more info:
 * <ul>
 * <li>{@link com.webmethods.sc.logging.log4j.WmJournalLogger}</li>
 * <li>{@link com.webmethods.sc.logging.log4j.WmLoggerFactory}</li>
 * <li>{@link com.webmethods.sc.logging.log4j.WmLoggerContext}</li>
 * <li>{@link com.webmethods.sc.LocalizedMessage}</li>
 * <li>{@link com.zallador.g11n.util.wmResourceBundleLoader}</li>
 * </ul>
 */
public class PGLoggingResources
{

    /**
     * Platform line separator, used to lay out the multi-line trace dump in init().
     */
    public static final String NL = System.getProperty("line.separator");


    /**
     * Taxonomy for logging. The enum values are used to select the message bundle to use for a logger,
     * it is taxonomy split of categories of log messages. New values can be added here as needed.
     * NB The strings such as "0030" refer to the messages number Facilities from the log messages listing.
     */
    public static enum LoggingFacility
    {
        /**
         * Every value needs a matching entry, keyed by its name(), in the static block below.
         * Constructing a PGLoggingResources for a value without one fails with a
         * NullPointerException.
         */
        CORE,
        INTEGRATION,
        CORE_RUNTIME,
        MEDIATORS,
        MEN,
        MEN_ALERT,
        MEN_CACHE,
        MEN_RUNTIME,
        MEN_INTERVAL_MGR,
        MEN_EVENTS,
        MEN_PROCESSORS,
        MEN_READERS,
        MED_LISTENER,
        MED_INSEQMSG,
        TEST_FACILITY,
        EVENT_LOG_LOCAL,
        MIGRATION

    }

    /**
     * Always built with the CORE facility code "0010" but with this instance's bundle. For
     * MEDIATORS, _myLogger logs under 0010 while _logger logs under 0070, both from
     * com.zallador.pg.messages.
     */
    protected WmJournalLogger _myLogger;   // this logger uses core logging resources
    /**
     * Logger specific to this instance.
     */
    protected WmJournalLogger _logger;
    /**
     * Bundle name.
     */
    protected String _bundleName;
    /**
     * Class loader saved for later use.
     */
    protected ClassLoader _loader;
    /**
     * Resource bundle.
     */
    protected ResourceBundle _bundle;

    /**
     * Message bundle package.
     */
    private static String BUNDLE_PACKAGE = "com.zallador.pg";

    /**
     * Bundle containing default messages.
     */
    private static String DEFAULT_BUNDLE = BUNDLE_PACKAGE + ".messages";
    /**
     * The test bundle.
     */
    private static String TEST_BUNDLE = BUNDLE_PACKAGE + ".testMessages";

    /**
     * Maps a facility name to its facility code and bundle; the name is an enum name or any string
     * given to the String constructor. Only the static block fills it, and every bundle except
     * TEST_FACILITY's is DEFAULT_BUNDLE.
     */
    protected static final HashMap<String, MediatorLoggingComp> _facilityToMLCHash = new HashMap<String, MediatorLoggingComp>();

    /**
     * Static initializers run in textual order, so this block relies on BUNDLE_PACKAGE,
     * DEFAULT_BUNDLE and TEST_BUNDLE being declared and set above it.
     */
    static
    {
        // Facility codes prefix the message keys. A MEDIATORS key such as 0070.0001 starts with
        // its code "0070".
        _facilityToMLCHash.put(LoggingFacility.EVENT_LOG_LOCAL.name(), new MediatorLoggingComp("0001", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.CORE.name(), new MediatorLoggingComp("0010", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.INTEGRATION.name(), new MediatorLoggingComp("0030", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.CORE_RUNTIME.name(), new MediatorLoggingComp("0050", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEDIATORS.name(), new MediatorLoggingComp("0070", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MED_LISTENER.name(), new MediatorLoggingComp("0100", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MED_INSEQMSG.name(), new MediatorLoggingComp("0110", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN.name(), new MediatorLoggingComp("0200", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_RUNTIME.name(), new MediatorLoggingComp("0201", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_ALERT.name(), new MediatorLoggingComp("0202", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_CACHE.name(), new MediatorLoggingComp("0203", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_INTERVAL_MGR.name(), new MediatorLoggingComp("0204", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_EVENTS.name(), new MediatorLoggingComp("0205", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_PROCESSORS.name(), new MediatorLoggingComp("0206", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MEN_READERS.name(), new MediatorLoggingComp("0207", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.MIGRATION.name(), new MediatorLoggingComp("0300", DEFAULT_BUNDLE));
        _facilityToMLCHash.put(LoggingFacility.TEST_FACILITY.name(), new MediatorLoggingComp("9999", TEST_BUNDLE));

    }


    /**
     * Every constructor writes one entry per class, so a second instance for the same class
     * overwrites the facility recorded for it. This is a synchronized map, and only
     * shutdown() clears it.
     */
    final static Map<Class<?>, String> _classToFacilityHash = Collections.synchronizedMap(new HashMap<Class<?>, String>());

    public static final String FACILITY_PROPERTY_FILE_NAME = "com.zallador.pg.init.MediatorFacilitiesBundle";

    /**
     * Create logging resources when the class is not known.
     *
     * @param lf Indicates what logger to use.
     */
    public PGLoggingResources(PGLoggingResources.LoggingFacility lf)
    {
        this(null, lf);
    }

    /**
     * Constructor.
     * This is typically used when the specific value of the LoggingFacility enum is not known.
     * Because it maps the enum value to a string, the standard mapping may be overridden.
     *
     * @param inClass      if using the default mapper this is the class in which the logger will be/is used.
     *                     When instantiating this generally will be the class containing the
     *                     instantiation statement. If this is null, then PGLoggingResources.class is used.
     * @param facilityName the logging facility.
     */
    public PGLoggingResources(Class<?> inClass, String facilityName)
    {
        // A null class becomes PGLoggingResources.class. Every instance built without a class
        // therefore shares one map entry, and the latest facility wins.
        Class<?> useClass = getClass(inClass);
        // Link this class to the given facility.
        _classToFacilityHash.put(useClass, facilityName);

        // facilityName must be a key of _facilityToMLCHash. An unknown name leaves mlc null, and
        // the next line throws a NullPointerException after the class has already been recorded
        // above.
        MediatorLoggingComp mlc = _facilityToMLCHash.get(facilityName);
        _bundleName = mlc.getBundleName();
        // _bundleName and _loader must be set before createMyLogger(), which builds its context
        // from _bundleName and passes _loader to the factory.
        _loader = useClass.getClassLoader();
        // _myLogger must exist before init(), because both its trace output and its catch block
        // use it.
        _myLogger = this.createMyLogger();
        // Guarded so the trace arguments are not built when trace is off.
        if (_myLogger.isTraceEnabled())
        {
            _myLogger.trace("0010.0193", useClass.getName());
        }
        // init() traps every failure, so the constructor does not throw from here. On failure,
        // _logger and _bundle can stay null.
        this.init(mlc.getFacilityCode());

        if (_myLogger.isTraceEnabled())
        {
            _myLogger.trace("0010.0194", new Object[]{useClass.getName(), mlc.getFacilityCode(), facilityName, mlc.getBundleName()});
        }
    }

    /**
     * Constructor.
     *
     * @param inClass if using the default mapper this is the class in which the logger will be/is used.
     *                When instantiating this generally will be the class containing the
     *                bundle resource statement. If this is null, then PGLoggingResources.class is used.
     * @param lf      Indicates what logger to use.
     */
    public PGLoggingResources(Class<?> inClass, PGLoggingResources.LoggingFacility lf)
    {
        // lf must not be null, because its name() is used as the facility key.
        this(inClass, lf.name());
    }

    /**
     * Generally called by the constructor to initialize this instance.
     * This method may be overridden as needed, for example if multiple facility codes are to be used for the log messages.
     *
     * @param facility Facility Code for the first message logging component/
     */
    protected void init(String facility)
    {
        // Catches Throwable, including errors from the logging factory, and reports it through
        // _myLogger with key 0030.0104 instead of propagating.
        try
        {
            // Create a log context.
            WmLoggerContext ctx = WmLoggerContext.getInstance(_bundleName, PGLoggingResources.getComponentID(), facility);

            // The same three fixed values are used in createMyLogger(), so both loggers get an
            // identical factory context.
            String inId = "localhost:port";  //host:server port
            String inType = "WEBMETHODS";
            String inLoggerName = "IS";  //base logger/component name / or "IS"
            LoggerFactoryContext lfCtx = LoggerFactoryContext.getInstance(inId, inType, inLoggerName);

            //get the logger factory for the given lfCtc
            WmLoggerFactory wmlf = WmLoggerFactory.getInstance(lfCtx);
            //now create a log out of the given bundleContext and loader
            _logger = wmlf.create(ctx,_loader);
            // The dump is built only when trace is enabled, so the string work costs nothing
            // otherwise.
            if(_myLogger.isTraceEnabled())
            {
                StringBuilder sb= new StringBuilder();
                sb.append("********************************"+NL);
                sb.append("  Logger factory Context"+NL);

                sb.append("     Base logger Name  : "+lfCtx.getBaseLoggerName()+NL);
                sb.append("     Log Directory Name:"+ lfCtx.getLogDirectoryName()+NL);
                sb.append("     Event Source Type :"+ lfCtx.getEventSourceType()+NL);
                sb.append("  Logger Context"+NL);
                sb.append("     Component ID     : "+ctx.getComponentId()+NL);
                sb.append("     Sub Component ID : "+ctx.getSubcomponentId()+NL);
                sb.append("     Resource Bundle : "+ctx.getResourceBundleName()+NL);
                sb.append("  Logger Factory"+NL);
                sb.append("     TOString  : "+wmlf.toString()+NL);
                sb.append("********************************");
                _myLogger.trace("0010.0195",sb.toString());
            }
            // Get the resource bundle associated with the logger.
            _bundle = PGLoggingResources.getResourceBundle(_bundleName, _loader);
        }
        catch(Throwable t)
        {
            _myLogger.error("0030.0104",t.getLocalizedMessage(),t);
        }
    }

    /**
     * Returns the bundle name associated with the passed logging facility.
     *
     * @param lf the logging facility.
     * @return the bundle name.
     */
    public static String getBundleName(PGLoggingResources.LoggingFacility lf)
    {
        return PGLoggingResources.getBundleName(lf.name());
    }

    /**
     * Returns the bundle name associated with the passed logging facility (string representation).
     *
     * @param facilityName the facility as a string.
     * @return the bundle name.
     */
    public static String getBundleName(String facilityName)
    {
        // Unlike the constructor, an unknown or null name falls back to DEFAULT_BUNDLE instead of
        // failing.
        String bn = null;
        MediatorLoggingComp mlc = _facilityToMLCHash.get(facilityName);
        if (mlc != null)
        {
            bn = mlc.getBundleName();
        } else
        {
            bn = DEFAULT_BUNDLE;
        }
        return bn;
    }

    /**
     * Returns the bundle name associated with the passed class. This method will work only if the specified
     * class has a PGLoggingResources instance associated with it.
     *
     * @param inClass the class.
     * @return the bundle name.
     */
    public static String getBundleName(Class<?> inClass)
    {
        // A null class is treated as PGLoggingResources.class, and a class with no recorded
        // instance gets DEFAULT_BUNDLE.
        String bn = null;
        Class<?> useClass = PGLoggingResources.getClass(inClass);
        if (useClass != null)
        {
            MediatorLoggingComp mlc = PGLoggingResources.getMLCForClass(useClass);

            if (mlc != null)
            {
                bn = mlc.getBundleName();
            } else
            {
                bn = DEFAULT_BUNDLE;
            }
        }
        return bn;
    }

    /* ****************************************************
     * Private and protected helpers for the static methods
     *****************************************************/
    /**
     * Returns the effective class to assign to a logging facility.
     */
    private static Class<?> getClass(Class<?> inClass)
    {
        Class<?> useClass = inClass;
        if (useClass == null)
        {
            useClass = PGLoggingResources.class;
        }
        return useClass;
    }

    /**
     * Returns the mediator logging component (MediatorLoggingComp) that has been previously associated with the
     * specified class, or null if not.
     */
    private static MediatorLoggingComp getMLCForClass(Class<?> cl)
    {
        MediatorLoggingComp mlc = null;
        String facilityName = _classToFacilityHash.get(cl);
        if (facilityName != null)
        {
            mlc = _facilityToMLCHash.get(facilityName);
        }
        return mlc;
    }

    /**
     * Returns the resource bundle for the specified class.
     * This method will work only if an PGLoggingResources instance has been instantiated previously
     * for the given class. Otherwise, null is returned.
     *
     * @param inClass the class
     * @return the resource bundle.
     */
    public static ResourceBundle getResourceBundle(Class<?> inClass)
    {
        // Unlike getBundleName(Class), a class with no recorded instance yields null here rather
        // than the default bundle. The bundle is loaded through the class's own loader.
        ResourceBundle rb = null;
        Class<?> useClass = getClass(inClass);
        if (useClass != null)
        {
            MediatorLoggingComp mlc = PGLoggingResources.getMLCForClass(useClass);
            if (mlc != null)
            {
                String bundleName = mlc.getBundleName();
                ClassLoader loader = useClass.getClassLoader();
                rb = PGLoggingResources.getResourceBundle(bundleName, loader);
            }
        }
        return rb;
    }

    /**
     * Returns a resource bundle.
     *
     * @param inBundleName the name of the bundle to return.
     * @param inLoader     the ClassLoader from which to obtain the bundle.
     * @return the resource bundle.
     */
    protected static ResourceBundle getResourceBundle(String inBundleName, ClassLoader inLoader)
    {
        // The default locale is read on every call, so changing it affects later lookups.
        return wmResourceBundleLoader.getBundle(inBundleName, Locale.getDefault(), inLoader);
    }


    /**
     * Return the facility code as a string for the supplied facility.
     *
     * @param lf the logging facility
     * @return the facility code
     */
    public static String getFacilityCode(PGLoggingResources.LoggingFacility lf)
    {
        return PGLoggingResources.getFacilityCode(lf.name());
    }

    /**
     * Utility to return the facility code as a string for the given facility name.
     *
     * @param facilityName
     * @return the facility code
     */
    public static String getFacilityCode(String facilityName)
    {
        // Never returns null: a null or unmapped name yields "<unknown>".
        String retVal = "<unknown>";
        if (facilityName != null)
        {
            MediatorLoggingComp loggingComp = _facilityToMLCHash.get(facilityName);
            if (loggingComp != null)
            {
                retVal = loggingComp.getFacilityCode();
            }
        }

        return retVal;
    }


    /**************************
     * Non static methods.
     **************************/

    /**
     * Returns this instance's logger. The logger is a WmLogger instance which has associated with it
     * a logger context, and a logger factory.
     *
     * @return journal logger.
     */
    public WmJournalLogger logger()
    {
        return _logger;
    }

    /**
     * Returns this instance's resource bundle name.
     */
    public String bundleName()
    {
        return _bundleName;
    }

    /**
     * Returns the class loader.
     *
     * @return the class loader.
     */
    public ClassLoader loader()
    {
        return _loader;
    }

    /**
     * Returns the bundle.
     *
     * @return the resource bundle.
     */
    public ResourceBundle bundle()
    {
        return _bundle;
    }

    /**
     * Returns a new instance of a LocalizedMessage.
     *
     * @param inKey the key.
     * @return the LocalizedMessage instance.
     */
    public LocalizedMessage newMessage(String inKey)
    {
        // The message carries the bundle name and loader rather than the cached _bundle.
        return new LocalizedMessage(inKey, this.bundleName(), this.loader());
    }

    /**
     * Returns a new instance of a LocalizedMessage.
     *
     * @param inKey    the key.
     * @param inParams arguments.
     * @return the LocalizedMessage instance.
     */
    public LocalizedMessage newMessage(String inKey, Object... inParams)
    {
        return new LocalizedMessage(inKey, inParams, this.bundleName(), this.loader());
    }

    /**
     * Returns the text of the message for the key, with the arguments filled in.
     *
     * @param message  the key.
     * @param inParams arguments.
     * @return the localized text.
     */
    public String getLocalizedMessage(String message, Object [] inParams)
    {
        LocalizedMessage msg = newMessage(message, inParams);
        return msg.getMessage();
    }

    /**
     * Returns the stack trace associated with an exception as a string.
     *
     * @param t the Throwable instance of the exception.
     * @return the stack trace.
     */
    public String getExceptionAsString(Throwable t)
    {
        // Writes the full cause chain as printStackTrace prints it. A null argument throws a
        // NullPointerException.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    // Create a logger for this class
    private WmJournalLogger  createMyLogger()
    {
        WmJournalLogger wjl=null;
        // Always the CORE facility, whatever facility this instance was built for, so this class's
        // own 0010 messages resolve under that code.
        PGLoggingResources.MediatorLoggingComp mlc=_facilityToMLCHash.get(LoggingFacility.CORE.name());
        WmLoggerContext	ctx=getLoggerContext(mlc);

        String inId="localhost:port";  //host:server port
        String inType="WEBMETHODS";
        String inLoggerName="IS";  //base logger/component name / or "IS"
        LoggerFactoryContext lfCtx=LoggerFactoryContext.getInstance(inId,inType,inLoggerName);

        //get the logger factory for the given lfCtc
        WmLoggerFactory wmlf=WmLoggerFactory.getInstance(lfCtx);
        //now create a log out of the given bundleContext and loader
        wjl = wmlf.create(ctx,_loader);



        return wjl;
    }

    /**
     * Logging helper,
     * @param mlc MediatorLoggingComp to be used.
     * @return WmLoggerContext  to be used.
     */
    protected WmLoggerContext getLoggerContext(PGLoggingResources.MediatorLoggingComp mlc)
    {
        // Reads _bundleName, so it must be called only after the constructor has set that field.
        return WmLoggerContext.getInstance(_bundleName, PGLoggingResources.getComponentID(), mlc.getFacilityCode());
    }



    /**
     * The MediatorLoggingComp holds the facility code and resource bundle name of a logging facility.
     */
    protected static class MediatorLoggingComp
    {
        /**
         * Fixed at construction, since there are no setters.
         */
        String _facCode;
        String _bundleName;

        /**
         * Constructor
         *
         * @param facilityCode the facility code
         * @param bundleName the resource bundle name
         */
        public MediatorLoggingComp(String facilityCode, String bundleName)
        {
            _facCode = facilityCode;
            _bundleName = bundleName;
        }

        /**
         * Get the resource bundle name.
         *
         * @return the resource bundle name.
         */
        public String getBundleName()
        {
            return _bundleName;
        }

        /**
         * Get the facility code.
         *
         * @return the facility code
         */
        public String getFacilityCode()
        {
            return _facCode;
        }
    }

    /**
     * Shutdown this class.
     */
    public static void shutdown()
    {

        // Clears only the class-to-facility map. Existing instances keep their loggers. Until
        // their classes are registered again, getResourceBundle(Class) returns null and
        // getBundleName(Class) returns DEFAULT_BUNDLE.
        _classToFacilityHash.clear();
    }
    /**
     * Return component ID string for mediator logging resources.
     * @return the component ID
     */
    public static final String getComponentID(){ return "MED";}
}

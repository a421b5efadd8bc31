package com.zallador.pg.axisfree.contenttype;

import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.axis2.contenttype.IContentTypeStore;
import com.zallador.pg.axis2.contenttype.model.JaxbContentType;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypes;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.axisfree.AxisFreeConfiguration;
import com.zallador.pg.axisfree.builder.ApplicationXMLAxisFreeBuilder;
import com.zallador.pg.axisfree.builder.AxisFreeBuilder;
import com.zallador.pg.axisfree.builder.JsonAxisFreeBuilder;
import com.zallador.pg.axisfree.builder.PGAxisFreeXFormURLEncodedBuilder;
import com.zallador.pg.axisfree.formatter.AxisFreeApplicationXmlFormatter;
import com.zallador.pg.axisfree.formatter.AxisFreeJSONBadgerfishMessageFormatter;
import com.zallador.pg.axisfree.formatter.AxisFreeJSONMessageFormatter;
import com.zallador.pg.axisfree.formatter.AxisFreeMessageFormatter;
import com.zallador.pg.axisfree.formatter.PGAxisFreeTextPlainFormatter;
import com.zallador.pg.axisfree.formatter.PGXFormURLEncodedFormatterAxisFree;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Class manager per content type
 * 
 */
public class AxisFreeContentTypesManager {
    /**
     * handler name
     */
    public static final String DEFAULT_NAME = "contentTypeHandlerAxisFree";

    /**
     * content type store
     */
    private IContentTypeStore contentTypeStore;

    /*
     * logger for this class
     */
    static final PGLoggingResources LOG_RES = new PGLoggingResources(CustomContentTypesManager.class,
	    PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    /**
     * The logger is tied to CustomContentTypesManager's resources, not to this class.
     */
    static final WmJournalLogger logger = LOG_RES.logger();

    /**
     * content types
     */
    private static JaxbContentTypes allContentTypes;

    /**
     * content types actually handled by this class
     */
    private static Map<String, JaxbContentType> axisFreeContentTypes;

    /**
     * axisfree configuration object
     */
    private static AxisFreeConfiguration axisFreeConfig = null;

    /**
     * These tables are keyed by enum and shared by all instances. BADGERFISH reuses
     * JsonAxisFreeBuilder, so it yields a null element. TEXT has a formatter but no builder entry.
     */
    public static final Map<JaxbContentTypesEnum, AxisFreeBuilder> axisFreebuilders = new HashMap<JaxbContentTypesEnum, AxisFreeBuilder>();

    public static final Map<JaxbContentTypesEnum, AxisFreeMessageFormatter> axisFreeFormatters = new HashMap<JaxbContentTypesEnum, AxisFreeMessageFormatter>();

    static {
	// JSON application
	axisFreebuilders.put(JaxbContentTypesEnum.JSON, new JsonAxisFreeBuilder());
	// XML application
	axisFreebuilders.put(JaxbContentTypesEnum.XML, new ApplicationXMLAxisFreeBuilder());
	// URLENCODE
	axisFreebuilders.put(JaxbContentTypesEnum.URLENCODED, new PGAxisFreeXFormURLEncodedBuilder());
	// BADGERFISH uses the plain JSON builder
	axisFreebuilders.put(JaxbContentTypesEnum.BADGERFISH, new JsonAxisFreeBuilder());

	// ////////////////////////////////////////////////////////
	// formatters
	// ///
	// "text/*" = inidcates to read text in the http request
	axisFreeFormatters.put(JaxbContentTypesEnum.TEXT, new PGAxisFreeTextPlainFormatter());
	// json/* = indicates to read json in the http request
	axisFreeFormatters.put(JaxbContentTypesEnum.JSON, new AxisFreeJSONMessageFormatter());
	// Badgerfish json/* = indicates to read and serialize json to badgerfish format
	axisFreeFormatters.put(JaxbContentTypesEnum.BADGERFISH, new AxisFreeJSONBadgerfishMessageFormatter());
	// application/xml = indicates to read xml in the http request
	axisFreeFormatters.put(JaxbContentTypesEnum.XML, new AxisFreeApplicationXmlFormatter());
	// Each type maps to a single formatter instance, so one formatter serves every content type
	// name that uses that type.
	axisFreeFormatters.put(JaxbContentTypesEnum.URLENCODED,
		new com.zallador.pg.axisfree.formatter.PGXFormURLEncodedFormatterAxisFree());
    }

    /**
     * 
     * @return axisfree config instance
     */
    public AxisFreeConfiguration getAxisFreeConfiguration() {
	// This is null until init has run at least once.
	return axisFreeConfig;
    }

    /**
     * initializes this content type handler
     */
    public void init() {
	// The cache is rebuilt on every call, but an existing configuration is kept. A repeated init
	// therefore overrides registrations and never clears them.
	axisFreeContentTypes = new HashMap<String, JaxbContentType>();
	if (axisFreeConfig == null) {
	    axisFreeConfig = new AxisFreeConfiguration();
	}
	// LOAD FROM STORE
	if (contentTypeStore != null) {
	    // read the content types from the store.
	    allContentTypes = contentTypeStore.readFromStore();
	    // If no store was set, nothing is loaded. The configuration is still created but left
	    // empty.
	    if (allContentTypes != null) {
		// get a list of the content types
		List<JaxbContentType> cntTypes = allContentTypes.getContentType();
		// for each content type get the content type name and a list of the formatter builder pairs
		// loop thru the supplied content types
		for (JaxbContentType aContentType : cntTypes) {
		    // When names repeat, the later entry replaces the earlier one in both the cache and
		    // the configuration.
		    String name = aContentType.getName();
		    JaxbContentTypesEnum type = aContentType.getType();
		    // cache the list for later lookup of a custom content type.
		    axisFreeContentTypes.put(name, aContentType);
		    // deal with multiple parts property
		    if (name.contains(";")) {
			// A name containing ";" carries parameters, for example
			// "application/json;charset=UTF-8". Such a name is flagged as having multiple parts.
			aContentType.setHasMultipleParts(true);
		    }
		    // Entries without a type are cached for lookup but not registered.
		    if (type != null) {
			logger.info("0050.0612", new Object[] { name, type.name() });
			AxisFreeMessageFormatter axisFreeFormatter = getAxisFreeFormatterType(type);
			AxisFreeBuilder builder = getBuilderForType(type);
			// This runs even when the formatter or builder lookup returned null. For TEXT it
			// registers a null builder.
			registerToAxisFreeConfig(name, axisFreeFormatter, builder);
		    }
		}
	    } else {
		// if content types could not be loaded then no init
		logger.info("0050.0613");
	    }
	}
    }

    /**
     * @param store
     *            store containing the content types
     */
    public void setcontentTypeStoreAxisFree(IContentTypeStore store) {
	contentTypeStore = store;
    }

    /**
     * A type with no builder is logged as an error and gives null.
     */
    private AxisFreeBuilder getBuilderForType(JaxbContentTypesEnum type) {
	if (axisFreebuilders.containsKey(type)) {
	    logger.info("0050.0617", new Object[] { type.name() });
	    return axisFreebuilders.get(type);
	} else {
	    logger.error("0050.0618", new Object[] { type.name() });
	    return null;
	}
    }

    private AxisFreeMessageFormatter getAxisFreeFormatterType(JaxbContentTypesEnum type) {
	if (axisFreeFormatters.containsKey(type)) {
	    return axisFreeFormatters.get(type);
	} else {
	    return null;
	}
    }

    /**
     * register Formatters and builders to the axisfree configuration for a certain content type
     * 
     * @param name
     * @param formatter
     * @param builder
     */
    private void registerToAxisFreeConfig(String name, AxisFreeMessageFormatter formatter, AxisFreeBuilder builder) {
	// register the formatters and builders to axisfree configuration
	if (axisFreeConfig != null) {
	    // message FORMATTER
	    Object preexistingFormatter = axisFreeConfig.getMessageFormatter(name);
	    // An existing registration is logged and then overwritten, never kept.
	    if (preexistingFormatter != null) {
		logger.info("0050.0615", new Object[] { name, formatter });
	    }
	    // override the formatter for the content type
	    axisFreeConfig.addMessageFormatter(name, formatter);
	    // message BUILDER
	    Object preexitingBuilder = axisFreeConfig.getMessageBuilder(name);
	    if (preexitingBuilder != null) {
		logger.info("0050.0614", new Object[] { name, builder });
	    }
	    // override the builder for the content type
	    axisFreeConfig.addMessageBuilder(name, builder);
	}
    }
}

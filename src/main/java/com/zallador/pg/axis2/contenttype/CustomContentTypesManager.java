/*
 * Registers configured content types with Axis2 and answers lookups about them. init reads the
 * definitions from the injected store and indexes each one by its name in a static map. It
 * attaches the standard MIME type for the entry's kind and registers that kind's shared builder
 * and formatter in the AxisConfiguration under the configured name. The native type, builder and
 * formatter tables are fixed in the static block and keyed by the same enum. Most lookups go
 * through getModelObjectForContentType, which tries an exact name, then the name without
 * parameters, then each configured name as a regular expression. setcontentTypeStore must be
 * called before init, or nothing is loaded.
 */
package com.zallador.pg.axis2.contenttype;

import com.zallador.builders.RawXMLMessageBuilder;
import com.zallador.formatters.RawXMLFormatter;
import com.zallador.pg.axis2.builder.PGBinaryBuilder;
import com.zallador.pg.axis2.builder.PGMultipartFormDataBuilder;
import com.zallador.pg.axis2.builder.PGTextPlainBuilder;
import com.zallador.pg.axis2.builder.PGXFormURLEncodedBuilder;
import com.zallador.pg.axis2.contenttype.model.JaxbContentType;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypes;
import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.axis2.formatter.PGMultipartFormDataFormatter;
import com.zallador.pg.axis2.formatter.PGTextPlainFormatter;
import com.zallador.pg.axis2.formatter.PGXFormURLEncodedFormatter;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.wsstack.json.JsonBadgerfishBuilder;
import com.zallador.wsstack.json.JsonBadgerfishFormatter;
import com.zallador.wsstack.json.JsonBuilder;
import com.zallador.wsstack.json.JsonFormatter;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axis2.builder.ApplicationXMLBuilder;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.format.BinaryFormatter;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.http.ApplicationXMLFormatter;

public class CustomContentTypesManager {

    public static final String DEFAULT_NAME = "contentTypeHandler";

    private IContentTypeStore contentTypeStore;
    static final PGLoggingResources LOG_RES = new PGLoggingResources(CustomContentTypesManager.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    static final WmJournalLogger logger = LOG_RES.logger();
    /**
     * Static, so it is shared by all instances; lookups made before any init see null and return
     * null.
     */
    private static JaxbContentTypes allContentTypes;
    private static Map<String, JaxbContentType> customContentTypes;
    /**
     * Taken from the configuration context supplier bean during init. It stays null when no
     * supplier or context is available, and then nothing is registered with Axis2.
     */
    private static AxisConfiguration axisConfig = null;

    /**
     * Fixed tables keyed by kind; a kind missing from a table yields a null native type, builder
     * or formatter. Each builder and formatter is created once and shared by every content type
     * name of that kind.
     */
    private static final Map<JaxbContentTypesEnum, String> nativeContentType = new HashMap<JaxbContentTypesEnum, String>();
    private static final Map<JaxbContentTypesEnum, Builder> builders = new HashMap<JaxbContentTypesEnum, Builder>();
    private static final Map<JaxbContentTypesEnum, MessageFormatter> formatters = new HashMap<JaxbContentTypesEnum, MessageFormatter>();

    static {
        nativeContentType.put(JaxbContentTypesEnum.TEXT, "text/plain");
        nativeContentType.put(JaxbContentTypesEnum.JSON, "application/json");
        nativeContentType.put(JaxbContentTypesEnum.XML, "application/xml");
        nativeContentType.put(JaxbContentTypesEnum.BINARY, "application/octet-stream");
        nativeContentType.put(JaxbContentTypesEnum.MULTIPART, "multipart/form-data");
        nativeContentType.put(JaxbContentTypesEnum.BADGERFISH, "application/json/badgerfish");
        nativeContentType.put(JaxbContentTypesEnum.SOAP, "text/xml");
        nativeContentType.put(JaxbContentTypesEnum.URLENCODED, "application/x-www-form-urlencoded");

        builders.put(JaxbContentTypesEnum.TEXT, new PGTextPlainBuilder());
        builders.put(JaxbContentTypesEnum.JSON, new JsonBuilder());
        builders.put(JaxbContentTypesEnum.SOAP, new RawXMLMessageBuilder());
        builders.put(JaxbContentTypesEnum.XML, new ApplicationXMLBuilder());
        builders.put(JaxbContentTypesEnum.BINARY, new PGBinaryBuilder());
        builders.put(JaxbContentTypesEnum.MULTIPART, new PGMultipartFormDataBuilder());
        builders.put(JaxbContentTypesEnum.BADGERFISH, new JsonBadgerfishBuilder());
        builders.put(JaxbContentTypesEnum.URLENCODED, new PGXFormURLEncodedBuilder());

        formatters.put(JaxbContentTypesEnum.TEXT, new PGTextPlainFormatter());
        formatters.put(JaxbContentTypesEnum.JSON, new JsonFormatter());
        formatters.put(JaxbContentTypesEnum.SOAP, new RawXMLFormatter());
        formatters.put(JaxbContentTypesEnum.XML, new ApplicationXMLFormatter());
        formatters.put(JaxbContentTypesEnum.BINARY, new BinaryFormatter());
        formatters.put(JaxbContentTypesEnum.MULTIPART, new PGMultipartFormDataFormatter());
        formatters.put(JaxbContentTypesEnum.BADGERFISH, new JsonBadgerfishFormatter());
        formatters.put(JaxbContentTypesEnum.URLENCODED, new PGXFormURLEncodedFormatter());

    }

    public void init() {

        final IConfigurationContextSupplier ctxSupplier = (IConfigurationContextSupplier) ConfigUtil.getInstance().getBean(
                "configurationcontextsupplier");
        // A new map on each call, so re-running init drops names loaded by an earlier run from the
        // lookups, while Axis2 registrations made earlier stay in place.
        customContentTypes = new HashMap<String, JaxbContentType>();
        if (ctxSupplier != null) {
            ConfigurationContext configContext = ctxSupplier.getConfigurationContext();
            if (configContext != null) {
                axisConfig = configContext.getAxisConfiguration();
            }
        }

        if (contentTypeStore != null) {
            allContentTypes = contentTypeStore.readFromStore();
            if (allContentTypes != null) {
                List<JaxbContentType> cntTypes = allContentTypes.getContentType();
                for (JaxbContentType aContentType : cntTypes) {
                    String name = aContentType.getName();
                    JaxbContentTypesEnum type = aContentType.getType();
                    // The entry is indexed even when its type is null. Lookups still find such an
                    // entry and getType returns null for it, but no builder or formatter is
                    // registered.
                    customContentTypes.put(name, aContentType);
                    String nativeType = nativeContentType.get(type);
                    aContentType.setNativeContentType(nativeType);

                    // Names that carry parameters, for example "text/xml; charset=UTF-8", are
                    // flagged through setHasMultipleParts.
                    if (name.contains(";")) {
                        aContentType.setHasMultipleParts(true);
                    }

                    if (type != null) {
                        logger.info("0050.0612", new Object[] { name, type.name() });
                        // If the kind has no table entry, the helper logs an error and returns
                        // null, and that null is passed on to the registration.
                        Builder builder = getBuilderForType(type);
                        MessageFormatter formatter = getFormatterType(type);
                        registerToAxis2config(name, builder, formatter);

                    }
                }
            } else {
                logger.info("0050.0613");
            }
        }

    }

    /**
     * Replaces any builder or formatter Axis2 already holds under the same name; the earlier one
     * is only noted in the log.
     */
    private void registerToAxis2config(String name, Builder builder, MessageFormatter formatter) {
        if (axisConfig != null) {
            Object preexitingBuilder = axisConfig.getMessageBuilder(name);
            if (preexitingBuilder != null) {
                logger.info("0050.0614", new Object[] { name, builder });
            }
            axisConfig.addMessageBuilder(name, builder);

            Object preexistingFormatter = axisConfig.getMessageFormatter(name);
            if (preexistingFormatter != null) {
                logger.info("0050.0615", new Object[] { name, formatter });
            }
            axisConfig.addMessageFormatter(name, formatter);
        }
    }

    /**
     * Logs and returns the shared formatter for the kind, or logs an error and returns null when
     * the table has no entry for it.
     */
    private MessageFormatter getFormatterType(JaxbContentTypesEnum type) {
        if (formatters.containsKey(type)) {
            logger.info("0050.0616", new Object[] { type.name() });
            return formatters.get(type);
        }

        logger.error("0050.0618", new Object[] { type.name() });
        return null;
    }

    /**
     * Logs and returns the shared builder for the kind, or logs an error and returns null when the
     * table has no entry for it.
     */
    private Builder getBuilderForType(JaxbContentTypesEnum type) {
        if (builders.containsKey(type)) {
            logger.info("0050.0617", new Object[] { type.name() });
            return builders.get(type);
        }

        logger.error("0050.0618", new Object[] { type.name() });
        return null;
    }

    public void setcontentTypeStore(IContentTypeStore store) {
        this.contentTypeStore = store;

    }

    /**
     * True when any of the three lookup stages in getModelObjectForContentType finds an entry.
     */
    public boolean isCustomContentType(String contentType) {
        JaxbContentType modelObjectForContentType = getModelObjectForContentType(contentType);
        return (modelObjectForContentType != null);
    }

    /**
     * Uses only an exact match on the name, so "application/json; charset=UTF-8" finds nothing
     * unless it was configured with that exact text. Returns the enum's value() string.
     */
    public String getType(String contentType) {
        if (customContentTypes != null) {
            JaxbContentType jaxbContentType = customContentTypes.get(contentType);
            if (jaxbContentType != null && jaxbContentType.getType() != null) {
                return jaxbContentType.getType().value();
            }
        }

        return null;
    }

    /**
     * Returns the standard MIME type attached in init, for example "application/json" for a name
     * configured with kind JSON. Returns null when no entry matches or when the kind has no native
     * mapping.
     */
    public String getNativeContentType(String contentType) {
        String returnType = null;
        JaxbContentType modelObjectForContentType = getModelObjectForContentType(contentType);
        if (modelObjectForContentType != null) {
            returnType = modelObjectForContentType.getNativeContentType();
        }

        return returnType;
    }

    public JaxbContentType getModelObjectForContentType(String contentType) {

        JaxbContentType jaxbContentType = null;

        if (customContentTypes != null) {
            jaxbContentType = customContentTypes.get(contentType);
            if (jaxbContentType == null) {
                // Stage two drops everything from the first semicolon, so
                // "application/x-custom;charset=UTF-8" is looked up as "application/x-custom". The
                // remaining text is not trimmed, so a space before the semicolon stays part of the
                // key.
                String contentTypeWithCharSetRemoved = getContentType(contentType);
                jaxbContentType = customContentTypes.get(contentTypeWithCharSetRemoved);
                if (jaxbContentType == null) {
                    // Registered names are also tried as patterns against the full content type
                    Iterator<Map.Entry<String, JaxbContentType>> iterator = customContentTypes.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, JaxbContentType> entry = iterator.next();
                        String key = entry.getKey();
                        // matches() requires the name, used as a regex, to cover the whole content
                        // type including its parameters; "application/.*json" matches
                        // "application/vnd.api+json". There is no break, so when several names
                        // match, the one visited last in the HashMap order wins. A name that is
                        // not a valid regex makes matches throw PatternSyntaxException.
                        if (contentType.matches(key.trim())) {
                            jaxbContentType = entry.getValue();
                        }
                    }
                }
            }
        }
        return jaxbContentType;
    }

    private String getContentType(String contentType) {
        // The string is split only at a semicolon after position 0; if the semicolon is at
        // position 0 or absent, the whole string is returned.
        int index = contentType.indexOf(';');
        String type;
        if (index > 0) {
            type = contentType.substring(0, index);
        } else {
            type = contentType;
        }
        return type;
    }

}

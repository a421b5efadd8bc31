/*
 * Jettison type converter that turns XML text into a JSON primitive according to the schema type
 * fixed at construction. Text that cannot be parsed for that type is logged and returned unchanged
 * as a string.
 */
package com.zallador.pg.rest2soap.contentTypes.json;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.rest2soap.schema.SchemaDataTypes;

import org.codehaus.jettison.mapped.TypeConverter;

public class PGTypeConvertor implements TypeConverter {
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PGTypeConvertor.class,
            ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    static ILogger logger = LOG_RES.logger();
    private SchemaDataTypes type;

    public PGTypeConvertor(SchemaDataTypes type) {
        this.type = type;
    }

    public Object convertToJSONPrimitive(String text) {
        try {
            // Returning early for null also keeps a null enum out of the switch, which would throw
            // NullPointerException.
            if(type == null || SchemaDataTypes.STRING.equals(type)){
                return text;
            }
            switch (type) {
                case INT:
                    // "42" gives Integer 42; "4.2" throws NumberFormatException and is caught
                    // below, so the string "4.2" is returned.
                    return Integer.valueOf(text);
                case FLOAT:
                    return Float.valueOf(text);
                case BOOLEAN:
                    // Never throws: only a case-insensitive "true" gives true, so "yes" becomes
                    // false.
                    return Boolean.valueOf(text);
                case DOUBLE:
                    return Double.valueOf(text);
                default:
                    return text;
            }
        } catch (Exception e) {
            logger.errorString(()->"Error during type conversion.Expected " + type.name() + " for " + text + "Returning as String");
            return text;
        }
    }
}

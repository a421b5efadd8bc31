package com.zallador.pg.util;

import java.util.Locale;
import java.util.Properties;

public class PropertyUtils {
    public static final String NL = System.getProperty("line.separator");

    /**
     * toString method for properties formatted as a String (multi-line)
     * 
     * @param inProps the properties
     * @return the props as a String (multi-line)
     */
    public static String toString(Properties inProps) {
        return toString(inProps, null);
    }

    /**
     * toString method for properties formatted as a String (multi-line)
     * 
     * @param inProps the properties
     * @param filter the filter with strings that should not be included in the toString output
     * @return the props as a String (multi-line)
     */
    public static String toString(Properties inProps, IFilter filter) {
        StringBuilder buff = new StringBuilder();

        if (inProps == null) {
            // Null and empty inputs each give a single line rather than an empty string.
            buff.append("NULL props").append(NL);
        } else if (inProps.size() == 0) {
            buff.append("Empty props").append(NL);
        } else {
            boolean isMatch;

            buff.append("Props count(").append(inProps.size());
            buff.append("):").append(NL);

            // Only keys set directly are visited; defaults held by the Properties are neither
            // counted nor printed.
            for (Object nextKey : inProps.keySet()) {
                if (filter != null) {
                    isMatch = false;

                    for (String filterStr : filter.filterStrings()) {
                        // A key is hidden when it contains any filter string, ignoring case. For
                        // example, filter "password" hides "db.Password.value".
                        if (nextKey.toString().toLowerCase().contains(filterStr.toLowerCase())) {
                            isMatch = true;
                            break;
                        }
                    }

                    if (isMatch) {
                        continue;
                    }
                }

                buff.append("..(").append(nextKey);
                // Uses get, so values are printed as stored, including non-String ones.
                buff.append(")==(").append(inProps.get(nextKey));
                buff.append(")").append(NL);
            }
        }

        return buff.toString();
    }

    /**
     * getLocaleFromProps - returns a Locale constructed from the given properties
     * 
     * @param inProps source
     * @return a Locale object. If any of the fields country, language and variant are not specified null is returned
     */
    public static Locale getLocaleFromProps(Properties inProps) {
        String localeCountry = extractStringValue(inProps, "pg.locale.country");
        String localeLanguage = extractStringValue(inProps, "pg.locale.language");
        String localeVariant = extractStringValue(inProps, "pg.locale.variant");

        Locale locale = null;

        // All three keys must be present. An empty value still counts, so only a missing key
        // yields null.
        if ((localeLanguage != null) && (localeCountry != null) && (localeVariant != null)) {
            locale = new Locale(localeLanguage, localeCountry, localeVariant);
        }

        return locale;
    }

    /**
     * extractStringValue - returns the String value of the named property, or null if not found
     * 
     * @param inProps source
     * @param inKey the name of the property
     * @return the String value
     */
    public static String extractStringValue(Properties inProps, String inKey) {
        String returnStr = null;

        // inProps must not be null. containsKey ignores default properties, so a value set only as
        // a default comes back as null.
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }

        return returnStr;
    }
}

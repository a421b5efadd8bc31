/*
 * Static helpers that read typed values from java.util.Properties and render a property map as
 * text. toString puts each entry on its own line, ended by the platform line separator, and can
 * drop entries whose key contains a filter string, ignoring case. getLocaleFromProps builds a
 * Locale from three pg.locale keys through extractStringValue. extractBooleanValue and isTrue
 * together turn a loosely typed flag into a plain boolean.
 */
package com.zallador.pg.util;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

public class PropertyUtils {

    public static final String NL = System.getProperty("line.separator");
    public static final String DO_NOT_NOTIFY_LISTENER = "DO_NOT_NOTIFY_LISTENER";

    public static String toString(Map<Object, Object> inProps) {
        return toString(inProps, null);
    }

    /**
     * The header is "NULL props", "Empty props" or "Props count(n):". The count is the map size
     * before filtering, so it can be larger than the number of entries listed.
     */
    public static String toString(Map<Object, Object> inProps, IFilter filter) {
        StringBuilder buff = new StringBuilder();

        if (inProps == null) {
            buff.append("NULL props").append(NL);
        } else if (inProps.isEmpty()) {
            buff.append("Empty props").append(NL);
        } else {
            buff.append("Props count(").append(inProps.size());

            buff.append("):").append(NL);
            Set<Entry<Object, Object>> entrySet = inProps.entrySet();
            Iterator<Entry<Object, Object>> entryIter = entrySet.iterator();

            while (entryIter.hasNext()) {
                Entry<Object, Object> entry = entryIter.next();
                if (filter != null) {

                    boolean isMatch = false;
                    for (String filterStr : filter.filterStrings()) {
                        // A match excludes the entry rather than keeping it. With PasswordFilter,
                        // the key "db.Password" lowercases to contain "password" and is skipped.
                        if (entry.getKey().toString().toLowerCase().contains(filterStr.toLowerCase())) {
                            isMatch = true;
                            break;
                        }
                    }
                    if (isMatch) continue;
                }
                buff.append("..(").append(entry.getKey());
                buff.append(")==(").append(entry.getValue());
                buff.append(")").append(NL);
            }
        }
        return buff.toString();
    }

    public static Locale getLocaleFromProps(Properties inProps) {
        String localeCountry = extractStringValue(inProps, "pg.locale.country");
        String localeLanguage = extractStringValue(inProps, "pg.locale.language");
        String localeVariant = extractStringValue(inProps, "pg.locale.variant");

        Locale locale = null;
        // All three keys must be present. If any one is missing the result is null rather than a
        // partial Locale, so a language and country without a variant give null.
        if (localeLanguage != null && localeCountry != null && localeVariant != null) {
            locale = new Locale(localeLanguage, localeCountry, localeVariant);
        }

        return locale;
    }

    public static String extractStringValue(Properties inProps, final String inKey) {
        String returnStr = null;

        // containsKey checks only entries stored directly in the Properties, so a key held only in
        // its defaults yields null.
        if (inProps.containsKey(inKey)) {
            returnStr = inProps.getProperty(inKey);
        }

        return returnStr;
    }

    public static Boolean extractBooleanValue(Properties inProps, final String inKey) {
        Boolean rc = null;

        if (inProps.containsKey(inKey)) {
            Object flagObj = inProps.get(inKey);

            // A Boolean is returned as is and a String is parsed with Boolean.valueOf, so "TRUE"
            // gives true and "yes" gives false. Any other type, or a missing key, yields null.
            if (flagObj instanceof Boolean) {
                rc = (Boolean) flagObj;
            } else if (flagObj instanceof String) {
                rc = Boolean.valueOf((String) flagObj);
            }
        }

        return rc;
    }

    /**
     * Treats null as false, so a caller can pass the result of extractBooleanValue straight in.
     */
    public static boolean isTrue(Boolean thirdPartyEnableSend) {
        if (thirdPartyEnableSend == null) {
            return false;
        }
        return thirdPartyEnableSend.booleanValue();
    }
}

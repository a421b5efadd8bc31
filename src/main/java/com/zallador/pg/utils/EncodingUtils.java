package com.zallador.pg.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static helpers for percent-encoding URI parts and decoding them selectively. Decoding reads
 * server configuration on every call.
 */
public final class EncodingUtils {

    private EncodingUtils(){
    }

    private static final char SPACE = ' ';
    public static final String SPACE_ENCODED_VALUE = "%20";
    private static final char PERCENT_CHAR = '%';
    private static final char PLUS_CHAR = '+';
    private static final String PERCENT = "%";
    private static final String PLUS = "+";

    public static final String DECODE_ALL_DELIMITERS_KEY = "decodeAllDelimitersInURI";

    /**
     * These escapes may stay encoded in decodeData. Entries are upper-case because decodeData
     * upper-cases each escape before the lookup.
     */
    private static final String[] SUB_DELIMITERS_ENCODED_VALUE = { "%21", "%24", "%26", "%27",
                                                                 "%28", "%29", "%2A", "%2B",
                                                                 "%2C", "%3B", "%3D", "%25",
                                                                 "%2F", "%22", "%3F", "%40", "%3A" };

    /**
     * encodeData keeps these characters literal. Because '%' is listed, existing escapes pass
     * through, so an encoded string is not encoded twice. '+' and '#' are absent, so they are
     * escaped unless another rule applies.
     */
    private static final Character[] SUB_DELIMITERS = { '!', '$', '&', '\'', '(', ')', '*',
                                                                ',', ';', '=', '%', '/', '?','@',':' };

    private static final Set< Character > SUB_DELIMITERS_SET = new HashSet< Character >(Arrays.asList(SUB_DELIMITERS));

    public static final String WATT_SERVER_HTTP_URI_PATH_DECODE_PLUS = "watt.server.http.uriPath.decodePlus";

    /**
     * This is resolved at class load, so the config provider must be initialised before the class
     * is first used.
     */
    private static final ILogger LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                      .getLoggingResources(EncodingUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS)
                      .logger();
    /**
     * Function to encode the path element, it will encode all special
     * character's except the sub-delimiters; '?' and '#' are always encoded.
     *
     * @param str
     * @return
     */
    public static String encodePath(String str) {
        // '?' is otherwise a kept sub-delimiter. Listing it here turns "a?b" into "a%3Fb".
        Set<Character> delimiters = new HashSet<Character>();
        delimiters.add('?');
        delimiters.add('#');
        return encodeData(str, delimiters);
    }

    /**
     * This util function will encode provided string in UTF-8 charset. Alphanumeric characters and
     * sub-delimiters are kept as they are, unless they are listed in includeDelimiters.
     *
     * @param str
     * @param includeDelimiters                Delimiters which are always encoded; if null the string is returned unchanged
     *
     * @return
     */
    private static String encodeData(String str, Collection<Character> includeDelimiters) {

        // Null or empty input yields "", never null.
        if (CollectionUtils.eitherNullOrEmpty(str)) {
            return "";
        }

        StringBuilder encodedDataString = new StringBuilder();
        char ch;
       int index = 0;
        while (index < str.length()) {
            ch = str.charAt(index);
            index++;
            if (includeDelimiters != null) {
                // Space is checked first and written as "%20", because URLEncoder would produce
                // "+".
                if (SPACE == ch) {
                    encodedDataString.append(SPACE_ENCODED_VALUE);
                } else if (includeDelimiters.contains(ch)) {
                    encodedDataString.append(encodeToUTF8(String.valueOf(ch)));
                } else if (isAlphaNumAndDigit(ch) || SUB_DELIMITERS_SET.contains(ch)){
                    encodedDataString.append(ch);
                } else {
                    // Each char, or surrogate pair, is encoded on its own in UTF-8, e.g. 'é' becomes "%C3%A9".
                    if (Character.isHighSurrogate(ch) && index < str.length()
                            && Character.isLowSurrogate(str.charAt(index))) {
                        encodedDataString.append(encodeToUTF8(str.substring(index - 1, index + 1)));
                        index++;
                    } else {
                        encodedDataString.append(encodeToUTF8(String.valueOf(ch)));
                    }
                }
            } else {
                // This branch runs only for a null delimiter collection, which no caller here
                // passes.
                encodedDataString.append(ch);
            }
        }
        return encodedDataString.toString();
    }


    /**
     * Checks if the given character is alphanumeric
     *
     * @param ch
     * @return
     */
    public static boolean isAlphaNumAndDigit(final char ch) {
        // Only ASCII counts, so non-ASCII letters get percent-encoded.
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
                || (ch >= '0' && ch <= '9');
    }

    /**
     * This function returns the data after converting String to UTF-8 type
     *
     * @param str
     * @return Return encoded utf-8 string
     */
    public static String encodeToUTF8(String str) {
        return encodeString(str, "UTF-8");
    }

    /**
     * This function returns the data after converting String to provided type
     *
     * @param str
     * @param encodeFormat
     * @return encoded utf-8 string
     */
    public static String encodeString(String str, String encodeFormat) {
        // On any failure a warning is logged and the input is returned unchanged, so callers
        // cannot tell encoded output from unencoded output.
        try {
            return URLEncoder.encode(str, encodeFormat);
        } catch (Exception e) {
            // log and swallow the exception
            LOG_RES.warnString("Encoding failed for string - " + str + ", encoding format -" + encodeFormat +
                              ", exception message - " + e.getMessage());
        }
        return str;
    }

    /**
     * Function to encode the fragment element
     *
     * @param str
     * @return
     */
    public static String encodeFragment(String str) {
        // An empty list still escapes '#', which is not a sub-delimiter, but keeps '?', so "a?b#c"
        // becomes "a?b%23c".
        return encodeData(str, Collections.<Character>emptyList());
    }

    /**
     * Function to encode the query string
     *
     * @param str
     * @return encoded query string
     */
    public static String encodeQueryString(String str) {
        // '?' stays literal in a query, while '#' is escaped so it cannot start a fragment.
        Set<Character> delimiters = new HashSet<Character>();
        delimiters.add('#');
        return encodeData(str, delimiters);
    }

    /**
     * Function to decode the fragment element
     *
     * @param str
     *
     * @return decoded fragment
     */
    public static String decodeFragment(String str) {

        // emptyList is immutable, but removing an absent element returns false without throwing,
        // so the removals below work on both branches.
        List<String> excludeDelimiters = decodeAllDelimitersInURI() ? Collections.< String >emptyList()
                                         : new ArrayList<String>(Arrays.asList(SUB_DELIMITERS_ENCODED_VALUE));
        // A decoded '?' is allowed in a fragment; every other listed escape stays encoded.
        excludeDelimiters.remove("%3F");
        excludeDelimiters.remove("%23");
        return decodeData(str, excludeDelimiters);
    }

    /**
     * Function to decode the path element
     *
     * @param str
     *
     * @return decoded path
     */
    public static String decodePath(String str) {

        // Only an encoded '/' stays encoded, so "a%2Fb%20c" decodes to "a%2Fb c" and the slash
        // does not become a segment separator.
        List<String> excludeDelimiters = decodeAllDelimitersInURI() ? Collections.< String >emptyList()
                                        : Collections.singletonList("%2F");
        return decodeData(str, excludeDelimiters);
    }

    /**
     * Function to decode the query string
     *
     * @param str
     *
     * @return decoded query string
     */
    public static String decodeQueryString(String str) {

        List<String> excludeDelimiters = decodeAllDelimitersInURI() ? Collections.< String >emptyList()
                                         : new ArrayList<String>(Arrays.asList(SUB_DELIMITERS_ENCODED_VALUE));
        // Of the listed escapes only '?' is decoded in a query; "%3D" stays "%3D".
        excludeDelimiters.remove("%3F");

        return decodeData(str, excludeDelimiters);
    }

    /**
     * This util function will decode provided string which is in UTF-8 charset. Here the return string
     * is converted to UTF-8 charset.
     *
     * @param str
     *
     * @return Decoded String which is in UTF-8 charset
     */
    public static String decodeUTF8String(String str) {
       return decodeData(str, Collections.< String >emptyList());
    }

    /**
     * This util function will decode provided string which is in UTF-8 charset. List of delimiters are added
     * in the form of String so these as are merge back into the decoded string.
     *
     * @param str
     * @param excludeDelimiters                 List of delimiters which are added in the form of String to preserve these
     *
     * @return
     */
    public static String decodeData(String str, List<String> excludeDelimiters) {
        if (CollectionUtils.eitherNullOrEmpty(str)) {
            return "";
        }

        // Without '%' or '+' nothing can change, so the input returns before the configuration
        // lookup.
        if (str.indexOf(PERCENT_CHAR) < 0 && !str.contains(PLUS)) {
            return str;
        }

        StringBuilder decodedDataString = new StringBuilder();
        char c;
        boolean isHexDigits;
        String encodedString;
        IConfigurationManager configManager = (IConfigurationManager)ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        boolean decodePlus = false;
        if (configManager != null) {
            // '+' becomes a space only when this server property is true; otherwise it is copied
            // as is.
            decodePlus = configManager.getBooleanPropertyFromServer(WATT_SERVER_HTTP_URI_PATH_DECODE_PLUS);
        }
        int length = str.length();
        int index = 0;
        while (index < length) {
            // This gathers a run of consecutive escapes so multi-byte UTF-8 sequences decode
            // together. Decoding "%C3" and "%A9" separately would not yield 'é'.
            StringBuilder decodePercent = new StringBuilder();
            c = str.charAt(index);
            if (c == PERCENT_CHAR) {
                do {
                    isHexDigits = isHexDigits(str, index+1);
                    // A '%' without two hex digits ends the run with c still '%', which is written
                    // as "%25". So "%2" becomes "%252".
                    if (!(isHexDigits && isHexDigits(str, index+2))) {
                        break;
                    }
                    char ch1 = str.charAt(++index);
                    char ch2 = str.charAt(++index);
                    encodedString = PERCENT + ch1 + ch2;
                    // The lookup upper-cases the escape, so "%2f" matches "%2F", but the escape is
                    // appended in its original case.
                    boolean contains = excludeDelimiters.contains(encodedString.toUpperCase(Locale.getDefault()));
                    if (contains) {
                        // Pending escapes are flushed first so output order matches input order.
                        if (decodePercent.length() != 0) {
                            decodedDataString.append(decodeString(decodePercent.toString(), "UTF-8"));
                        }
                        decodedDataString.append(encodedString);
                        decodePercent = new StringBuilder();
                    } else {
                        decodePercent.append(PERCENT_CHAR).append(ch1).append(ch2);
                    }
                    // The run reached the end of the input; '\0' marks that no trailing character
                    // is pending.
                    if (index + 1 >= length) {
                        c = '\0';
                        break;
                    }
                    // If the next character is another '%' the run continues; otherwise it is
                    // handled below.
                    c = str.charAt(++index);
                } while (c == PERCENT_CHAR);
            }

            if (decodePercent.length() != 0) {
                decodedDataString.append(decodeString(decodePercent.toString(), "UTF-8"));
            }
            if (c != '\0') {
                if ((c == PLUS_CHAR) && decodePlus) {
                    // URLDecoder turns "+" into a space.
                    decodedDataString.append(decodeString(String.valueOf(c), "UTF-8"));
                } else if(c == PERCENT_CHAR){
                    decodedDataString.append(encodeToUTF8(String.valueOf(c)));
                } else {
                    decodedDataString.append(c);
                }
            }
            index++;
        }
        return decodedDataString.toString();
    }

    /**
     * return true if the certain position of string is a hexadecial digit.
     *
     * @param str
     * @param index
     * @return
     */
    private static boolean isHexDigits(String str, int index) {
        // Positions past the end count as non-hex, so a trailing '%' never reads beyond the
        // string.
        if (index < str.length()) {
            char c = str.charAt(index);
            return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
        }
        return false;
    }

    /**
     * This function returns the data after converting String from provided type
     *
     * @param str
     * @param encodeFormat
     * @return decoded string
     */
    public static String decodeString(String str, String encodeFormat) {
        try {
            // Malformed escapes make URLDecoder throw; the input is then returned undecoded after
            // a warning.
            return URLDecoder.decode(str, encodeFormat);
        } catch (Exception e) {
            // log and swallow the exception
            LOG_RES.warnString("Decoding failed for string - " + str + ", encoding format -" + encodeFormat +
                             ", exception message - " + e.getMessage());
        }
        return str;
    }

    /**
     * Gets the status of delimiter decoding in URI.
     *
     * @return Status of delimiter decoding in URI
     */
    public static boolean decodeAllDelimitersInURI() {

        // A missing manager, configuration or property, or any lookup error, means false. Only a
        // value whose text is "true", in any case, enables decoding of all delimiters.
        IConfigurationManager configManager = (IConfigurationManager)ConfigProvider.getInstance().getBeanProvider().getBean("configManager");
        try {
            Object decodeAllDelimiters = configManager.getConfiguration("extended").getProperties().get(DECODE_ALL_DELIMITERS_KEY);
            if (decodeAllDelimiters == null) {
                return false;
            } else {
                return Boolean.valueOf(decodeAllDelimiters.toString());
            }
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * This util function is to encode a string so that it is fit to be used ina URL.
     *
     * @param input
     * @return
     */
    public static String encodeUrl(String input) {
        // Only UnsupportedEncodingException is caught, so a null input throws from URLEncoder.
        String output = input;
        try {
            output = URLEncoder.encode(input, StandardCharsets.UTF_8.toString());
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so this replacement
            // changes only spaces: "a b+c" becomes "a%20b%2Bc".
            output = output.replaceAll("\\+", "%20");
        } catch (UnsupportedEncodingException ignored) {
            LOG_RES.warnString("encodeUrl() failed with " + ignored);
        }
        return output;
    }
}

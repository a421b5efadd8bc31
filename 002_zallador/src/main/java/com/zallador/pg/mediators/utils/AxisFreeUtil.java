package com.zallador.pg.mediators.utils;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.springframework.http.MediaType;

/**
 * Builds error bodies as XML or JSON according to the client's Accept header, and parses and
 * inspects that header with Spring's MediaType.
 */
public class AxisFreeUtil {

    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
    .getLoggingResources(AxisFreeUtil.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    static final ILogger logger = LOG_RES.logger();

    private static final String ODATA_JSON_ERROR_RESPONSE = "{\"error\":{\"code\":\"%s\",\"message\":\"%s\"}}";
    private static final String ODATA_XML_ERROR_RESPONSE = "<error><code>%s</code><message>%s</message></error>";
    private static final String REST_JSON_ERROR_RESPONSE = "{\"Exception\":\"%s\"}";
    private static final String REST_XML_ERROR_RESPONSE = "<Exception>%s</Exception>";

    /**
     * The int code is formatted through %s, so 404 becomes "404", a string in the JSON body.
     */
    public static String odataErrorResponse(List<MediaType> acceptHeaders, int code, String message) {
        // The check uses == because the preference method returns the MediaType constants
        // themselves. Its null result (neither XML nor JSON accepted) falls through to JSON, as
        // does a tie.
        if (getPreferredMediaTypeXMLorJSON(acceptHeaders) == MediaType.APPLICATION_XML)
            return String.format(ODATA_XML_ERROR_RESPONSE, code, message);
        else
            return String.format(ODATA_JSON_ERROR_RESPONSE, code, message);
    }

    public static String restErrorResponse(List<MediaType> acceptHeaders, String message) {

        if (getPreferredMediaTypeXMLorJSON(acceptHeaders) == MediaType.APPLICATION_XML)
            return String.format(REST_XML_ERROR_RESPONSE, message);
        else
            return String.format(REST_JSON_ERROR_RESPONSE, message);
    }

    /**
     * Reads the 'accept' header of the incoming message and builds a list of the accepted media types based on their
     * quality value. The list in sorted from highest to lowest quality.
     *
     * @param synCtx
     *            the message context
     * @return a list of accepted media types;
     */
    public static List<MediaType> determineIncomingAcceptHeaderValue(MessageContext synCtx) {
        // Never returns null. A missing, empty or slash-less Accept value yields an empty list,
        // which callers treat as "JSON".
        List<MediaType> mediaTypeList = new ArrayList<MediaType>();
        Map<String, String> httpHeaders = (Map<String, String>)synCtx
                .getProperty("incoming.transport.headers");

        String headerValue = RuntimeHttpUtils.getHeaderValue(httpHeaders, "Accept", "");
        // Values without "/" are skipped rather than parsed, so parseMediaTypes is only given
        // values that look like a type/subtype.
        if (!CollectionUtils.isEmpty(headerValue) && headerValue.contains("/")) {
            // default search implementation does not respect the quality values.
            mediaTypeList = MediaType.parseMediaTypes(headerValue);
            // this does respect the quality values and puts the got qvalue of 1.0 first resp. 0.0 last.
            MediaType.sortByQualityValue(mediaTypeList);
        }

        return mediaTypeList;
    }

    /**
     * Returns true if one of the media types in the list is something related to xml or ATOM : i.e. xml, xhtml_xml,
     * xml_atom.
     *
     * @param mediaTypeList
     *            a list of the accepted media types, i.e. the result of the above method.
     * @return
     */
    public static boolean acceptsXmlAtomMediaType(List<MediaType> mediaTypeList) {
        // An empty list returns false.
        for (MediaType mt : mediaTypeList) {
            if (isXmlType(mt) || mt.isCompatibleWith(MediaType.APPLICATION_ATOM_XML)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return true if one of the media types in the list is compatible with the searched media type.
     *
     * @param mediaTypeList
     *            list of media types to search in
     * @param searchMediaType
     *            the searched media type
     * @return
     */
    public static boolean acceptsMediaType(List<MediaType> mediaTypeList, MediaType searchMediaType) {
        for (MediaType mt : mediaTypeList) {
            if (mt.isCompatibleWith(searchMediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given media type is one of 'APPLICATION_XML, APPLICATION_XHTML_XML, 'TEXT_XML'
     *
     * @param mediaType
     * @return
     */
    private static boolean isXmlType(MediaType mediaType) {
        return mediaType.isCompatibleWith(MediaType.APPLICATION_XML)
                || mediaType.isCompatibleWith(MediaType.APPLICATION_XHTML_XML)
                || mediaType.isCompatibleWith(MediaType.TEXT_XML);
    }

    /**
     * return true if the give madia type is of 'APPLICATION_JSON' type.
     *
     * @param mediaType
     * @return
     */
    private static boolean isJsonType(MediaType mediaType) {
        return mediaType.isCompatibleWith(MediaType.APPLICATION_JSON);
    }

    /**
     * Go through the list of media types and see what is the best qvalue for xml resp. json.
     *
     * @param mediaTypeList
     *            list of media types with possible qvalues, sorted so that the first element has the highest qvalue.
     * @return either MediaType.APPLICATION_XML or MediaType.APPLICATION_JSON indicating which media type should be
     *         preferred for the response or null , if none of the types was accepted (qValue of 0.0 means the type is
     *         not accepted for the purpose of this method).
     */
    public static MediaType getPreferredMediaTypeXMLorJSON(List<MediaType> mediaTypeList) {
        // Starting at 0.0 means entries with q=0 never raise a score, so a type listed only with
        // q=0 counts as not accepted.
        double qValueXml = 0.0;
        double qValueJSON = 0.0;

        for (MediaType mediaType : mediaTypeList) {
            double qualityValue = mediaType.getQualityValue();
            if (isXmlType(mediaType)) {
                if (qValueXml < qualityValue) {
                    qValueXml = qualityValue;
                }
            }
            if (isJsonType(mediaType)) {
                if (qValueJSON < qualityValue) {
                    qValueJSON = qualityValue;
                }
            }
        }

        if (qValueXml > qValueJSON)
            return MediaType.APPLICATION_XML;
        else {
            // this separate check allows also to return null, if none of the types is accepted because of
            // qValue being zero.
            if (qValueJSON > 0.0)
                return MediaType.APPLICATION_JSON;
        }

        return null;
    }
}

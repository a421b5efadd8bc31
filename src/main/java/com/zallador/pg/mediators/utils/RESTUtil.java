/*
 * Converts between JSON message bodies and Axiom SOAP envelopes for Axis2 message contexts, and
 * caches the serialized JSON string in the jsonString property. putToCache serializes the current
 * envelope with a JSON formatter chosen from the ContentType, the getFrom methods parse that
 * string back with the matching builder, and isContentCached decides whether the cache may be
 * used. The AxisService parameter wrapJsonPayload selects wrapped or unwrapped JSON. The unwrapped
 * variants set it to false for one call and back to true in a finally block, so it ends up true
 * whatever it was before.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBadgerfishBuilder;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBadgerfishFormatter;
import com.zallador.wsstack.json.multiroot.JsonMultiRootBuilder;
import com.zallador.wsstack.json.multiroot.JsonMultiRootFormatter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.builder.Builder;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportUtils;
import org.apache.commons.lang.StringUtils;

public class RESTUtil {

    public static final String JSON_STRING_PROP_NAME = "jsonString";

    /**
     * This method will retrieve the JSON cached in MessageContext as String and build OMElement.
     */
    public static OMElement getFromCache(MessageContext axisCtx) throws AxisFault {
        // Encodes the cached string in the message's charset, builds it through getFromStream and
        // returns the body's first element. For a content type without a JSON builder, this is the
        // first body element of the context's current envelope.
        String contentStr = (String) axisCtx.getProperty(JSON_STRING_PROP_NAME);
        return getFromStream(axisCtx, new ByteArrayInputStream(contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx)))))
                .getBody().getFirstElement();
    }

    /**
     * This method will retrieve the JSON cached in MessageContext as String and build unwrapped
     * JSON in a SOAPEnvelope.
     */
    public static SOAPEnvelope getUnWrappedFromCache(MessageContext axisCtx) throws AxisFault {
        String contentStr = (String) axisCtx.getProperty(JSON_STRING_PROP_NAME);
        String contentType = (String) axisCtx.getProperty("ContentType");
        AxisService axisService = axisCtx.getAxisService();
        try {
            if (axisService != null) {
                // Building unwrapped JSON needs wrapJsonPayload set to false; the finally block
                // sets it back to true even when processDocument fails.
                axisService.addParameter("wrapJsonPayload", "false");
            }
            String builderType = getBuilderType(contentType);
            Object o = null;
            if ("application/json".equals(builderType)) {
                o = new JsonMultiRootBuilder();
            } else if ("application/json/badgerfish".equals(builderType)) {
                o = new JsonMultiRootBadgerfishBuilder();
            }
            if (o != null) {
                SOAPEnvelope envelope =
                        (SOAPEnvelope) ((Builder) o).processDocument(new ByteArrayInputStream(
                                contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx)))), builderType, axisCtx);
                return envelope;
            } else {
                return axisCtx.getEnvelope();
            }
        } finally {
            if (axisService != null) {
                axisService.addParameter("wrapJsonPayload", "true");
            }
        }
    }

    /**
     * This method will retrieve the JSON cached in MessageContext as String and build SOAPEnvelope.
     */
    public static SOAPEnvelope getAsEnvFromCache(MessageContext axisCtx) throws AxisFault {
        String contentStr = (String) axisCtx.getProperty(JSON_STRING_PROP_NAME);
        // A missing or empty cache yields a fresh SOAP 1.2 envelope with an empty body instead of
        // an error.
        if (contentStr == null || contentStr.isEmpty()) {
            SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
            return factory.getDefaultEnvelope();
        } else {
            return getFromStream(axisCtx, new ByteArrayInputStream(contentStr.getBytes(Charset.forName(TransportUtils.getCharSetEncoding(axisCtx)))));
        }
    }

    /**
     * This method will retrieve the JSON string cached in MessageContext
     */
    public static String getAsStringFromCache(MessageContext axisCtx) throws AxisFault {
        return (String) axisCtx.getProperty(JSON_STRING_PROP_NAME);
    }

    /**
     * This method will process the InputStream to build a SOAPEnvelope
     */
    private static SOAPEnvelope getFromStream(MessageContext axisCtx, InputStream is)
            throws AxisFault {
        // Unlike the unwrapped variants, this forces wrapJsonPayload to true and leaves it that
        // way. Only application/json and application/json/badgerfish get a builder; any other
        // type, or none, returns the context's existing envelope and leaves the stream unread.
        String contentType = (String) axisCtx.getProperty("ContentType");
        String builderType = getBuilderType(contentType);

        Object o = null;
        AxisService axisService = axisCtx.getAxisService();
        if (axisService != null) {
            axisService.addParameter("wrapJsonPayload", "true");
        }
        if ("application/json".equals(builderType)) {
            o = new JsonMultiRootBuilder();
        } else if ("application/json/badgerfish".equals(builderType)) {
            o = new JsonMultiRootBadgerfishBuilder();
        }
        if (o != null) {
            SOAPEnvelope envelope = (SOAPEnvelope) ((Builder) o).processDocument(is, builderType, axisCtx);
            return envelope;
        } else {
            return axisCtx.getEnvelope();
        }
    }

    /**
     * This method will process the InputStream to build a SOAPEnvelope
     */
    public static SOAPEnvelope getEnvelopeFromStream(InputStream is)
            throws AxisFault, XMLStreamException, FactoryConfigurationError {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // Do not resolve external entities from the incoming document
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = inputFactory.createXMLStreamReader(is);
        StAXOMBuilder builder = new StAXOMBuilder(reader);
        OMElement element = builder.getDocumentElement();
        SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        // The parsed root element becomes the only child of the new SOAP 1.2 body.
        envelope.getBody().addChild(element);
        return envelope;
    }

    /**
     * This method will cache the JSON content in the MessageContext as String
     */
    public static void putToCache(MessageContext axisCtx, boolean unwrap) throws AxisFault {
        String contentType = (String) axisCtx.getProperty("ContentType");
        String builderType = getBuilderType(contentType);
        AxisService axisService = axisCtx.getAxisService();
        try {
            if (unwrap && axisService != null) {
                axisService.addParameter("wrapJsonPayload", "false");
            }
            // Any type other than badgerfish, including a missing type, is formatted as plain
            // JSON.
            Object o = new JsonMultiRootFormatter();
            if ("application/json/badgerfish".equals(builderType)) {
                o = new JsonMultiRootBadgerfishFormatter();
            }
            OMOutputFormat format = new OMOutputFormat();
            format.setCharSetEncoding(TransportUtils.getCharSetEncoding(axisCtx));
            byte[] bytes = ((MessageFormatter) o).getBytes(axisCtx, format);
            // The bytes are decoded with the charset they were written in, which is the same
            // charset the getFrom methods use to encode the string again.
            putToCache(axisCtx, new String(bytes, Charset.forName(format.getCharSetEncoding())));
        } finally {
            if (unwrap && axisService != null) {
                axisService.addParameter("wrapJsonPayload", "true");
            }
        }
    }

    /**
     * This method will cache the JSON content in the MessageContext as String
     */
    public static void putToCache(MessageContext axisCtx) throws AxisFault {
        // Does the same work as putToCache(axisCtx, false), leaving wrapJsonPayload untouched.
        String contentType = (String) axisCtx.getProperty("ContentType");
        String builderType = getBuilderType(contentType);
        Object o = new JsonMultiRootFormatter();
        if ("application/json/badgerfish".equals(builderType)) {
            o = new JsonMultiRootBadgerfishFormatter();
        }
        OMOutputFormat format = new OMOutputFormat();
        format.setCharSetEncoding(TransportUtils.getCharSetEncoding(axisCtx));
        byte[] bytes = ((MessageFormatter) o).getBytes(axisCtx, format);
        putToCache(axisCtx, new String(bytes, Charset.forName(format.getCharSetEncoding())));
    }

    /**
     * Serializes the body in unwrapped form only to see whether the formatter accepts it: the
     * bytes are discarded, and an AxisFault from the formatter reaches the caller. messageType
     * must be an exact type with no parameters, and other types are not checked at all.
     */
    public static void validateContent(MessageContext axisCtx, String messageType) throws AxisFault {
        AxisService axisService = axisCtx.getAxisService();
        try {
            if (axisService != null) {
                axisService.addParameter("wrapJsonPayload", "false");
            }
            Object o = null;
            if ("application/json".equals(messageType)) {
                o = new JsonMultiRootFormatter();
            } else if ("application/json/badgerfish".equals(messageType)) {
                o = new JsonMultiRootBadgerfishFormatter();
            }
            if (o != null) {
                OMOutputFormat format = new OMOutputFormat();
                format.setCharSetEncoding(TransportUtils.getCharSetEncoding(axisCtx));
                ((MessageFormatter) o).getBytes(axisCtx, format);
            }
        } finally {
            if (axisService != null) {
                axisService.addParameter("wrapJsonPayload", "true");
            }
        }
    }

    /**
     * This method will cache the JSON content as String in the MessageContext
     */
    public static void putToCache(MessageContext axisCtx, String jsonContent) throws AxisFault {
        // This overload performs the actual store; the overloads above format the body first and
        // call it.
        axisCtx.setProperty(JSON_STRING_PROP_NAME, jsonContent);
    }

    /**
     * This method will check if the content has been cached.
     */
    public static boolean isContentCached(MessageContext axisCtx) {

        // Is this a caching mode?
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        // Three conditions must all hold: pg.rest.json.use.cache is true, the operationMode
        // parameter equals caching, and a string has been stored by putToCache. Missing
        // configuration means false.
        if (cfgProps != null) {
            if (Boolean.parseBoolean(cfgProps.getProperty("pg.rest.json.use.cache"))) {
                Parameter parameter = axisCtx.getParameter("operationMode");
                if (parameter != null) {
                    if ("caching".equals(parameter.getValue())) {
                        return (axisCtx.getProperty(JSON_STRING_PROP_NAME) != null);
                    }
                }
            }
        }

        return false;
    }

    private static String getBuilderType(String contentType) {
        String val = null;
        if (!StringUtils.isEmpty(contentType)) {
            // Parameters after ';' are cut off without trimming, so 'application/json;
            // charset=UTF-8' gives 'application/json'. A null or empty type gives null, which
            // matches no builder.
            int endIndex = contentType.indexOf(";");
            val = ((endIndex != -1) ? contentType.substring(0, endIndex) : contentType);
        }

        return val;
    }
}

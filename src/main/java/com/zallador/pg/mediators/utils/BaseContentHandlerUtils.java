package com.zallador.pg.mediators.utils;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.identification.JsonConvertor;
import com.zallador.pg.content.identification.SimpleXMLToJSONConvertor;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Locale;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.json.JSONObject;
import org.json.XML;

/**
 * Static helpers to convert bodies between JSON and XML and to build schema lookup keys from the
 * message context.
 */
public class BaseContentHandlerUtils
{
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(BaseContentHandlerUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    public static final ILogger logger = LOG_RES.logger();

    private static final String APPLICATION_JSON = "application/json";
    private static final String APPLICATION_XML = "application/xml";
    private static final String TEXT_XML = "text/xml";
    private static final String FAKE_MAIN_NODE = "fake-main-node";

    /**
     * Converts the IContent to OMElement. If the Content is of type STREAM it return null
     *
     * @param bodyContent
     * @return
     */
    public static OMElement convertToOMElement(IContent bodyContent)
    {

        // STREAM content is not converted, so callers must handle a null OMElement.
        if (ParserTypes.STREAM == bodyContent.getParserType())
        {
            return null;
        }
        JsonConvertor jsonConvertor = new SimpleXMLToJSONConvertor();
        return jsonConvertor.convertJsonToXML(bodyContent);
    }

    /**
     * Returns the Schema key which is mostly used by Schema handler(Both transports)
     *
     * @param msgContext
     * @param content
     * @return Schema key value is ServiceName_ResourcePath_method_ContentType
     */
    public static String getSchemaKey(MessageContext msgContext, IContent content)
    {
        String schemaKey = "";
        String contentType = content.getContentType();
        String serviceName = RuntimeHttpUtils.getServiceNameWithVersion(msgContext);

        if (msgContext instanceof Axis2MessageContext)
        {
            org.apache.axis2.context.MessageContext axisMsgContext = ((Axis2MessageContext)msgContext).getAxis2MessageContext();
            // A missing HTTP_METHOD_OBJECT property makes the toLowerCase call below throw a
            // NullPointerException.
            String method = (String)axisMsgContext.getProperty("HTTP_METHOD_OBJECT");
            String resourcePath = (String)axisMsgContext.getProperty("TransportInURL");

            // Example: service "S", path "/a", method "GET" and type "application/json" give
            // "S_/a_get_application/json".
            schemaKey = serviceName + "_" + resourcePath + "_" + method.toLowerCase(Locale.getDefault()) + "_" + contentType;
        }
        else
        {
            // Any context that is not Axis2 is cast to RestMessageContext, so other types throw
            // ClassCastException.
            RestMessageContext restMsgContext = (RestMessageContext)msgContext;
            MethodType method = (MethodType)restMsgContext.getProperty("HTTP_METHOD_OBJECT");
            schemaKey = serviceName + "_" + restMsgContext.getResourcePath() + "_" + method.toString().toLowerCase(Locale.getDefault()) + "_" + contentType;

        }
        return schemaKey;
    }

    /**
     * convert the JSON content to XML
     * @param rawContent
     * @return
     */
    public static String convertJson(String rawContent, IContent contentType)
    {
        // startsWith lets parameters pass, such as "application/json; charset=utf-8". The match is
        // case-sensitive.
        if (contentType.getContentType() != null && contentType.getContentType().startsWith(APPLICATION_JSON))
        {
            SimpleXMLToJSONConvertor jsonConvertor = new SimpleXMLToJSONConvertor();
            OMElement omElement;
            try
            {
                omElement = jsonConvertor.convertJsonToXml(rawContent);
            }
            catch (Exception exception)
            {
                // Any conversion failure, or a null result below, returns the input unchanged
                // instead of throwing.
                return rawContent;
            }
            if (null == omElement)
            {
                return rawContent;
            }
            return omElement.toString();
        }

        return rawContent;
    }

    /**
     * Convert the XML content to JSON
     * @param newContent
     * @param content
     * @return
     */
    public static String convertXML(String newContent, IContent content) {

        // do nothing for non-xml related and non-json related content type
        if (!content.getContentType().startsWith(APPLICATION_XML) && !content.getContentType().startsWith(APPLICATION_JSON)
                && !content.getContentType().startsWith(TEXT_XML))
        {
            // Unsupported types return the input unchanged. A null content type throws a
            // NullPointerException here.
            return newContent;
        }
        // Only a JSON target triggers conversion of the XML text. XML target types fall through
        // and return the input unchanged.
        if (content.getContentType().startsWith(APPLICATION_JSON))
        {
            try
            {
                // The "extended" setting decides whether values stay strings instead of being
                // coerced to numbers or booleans.
                boolean keepString = BaseUtils.getPropertyAsBoolean("extended", "xmlToJSONConversion_keepString");
                JSONObject xmlToJSON = XML.toJSONObject(newContent,keepString);
                //XML.toJSONObject() requires that there is a single main node in XML for conversion, or else it breaks the conversion to multiple parse causing error
                //FAKE_MAIN_NODE is added while converting XML To Json, to overcome the above mentioned situation
                if(xmlToJSON.has(FAKE_MAIN_NODE))
                {
                    xmlToJSON = xmlToJSON.getJSONObject(FAKE_MAIN_NODE);
                }
                newContent = xmlToJSON.toString();
            }
            catch (Exception exception)
            {
                // Return the actual raw content in case of exception
                return newContent;
            }
        }
        return newContent;
    }

    /**
     * Returns the Schema key which is used by the Default Schema Handlers(HTTP Connector)
     *
     * @param msgContext
     * @return Schema key value is ServiceName_ResourcePath_Method
     */
    public static String getSchemaKeyForDefaultHandlers(RestMessageContext msgContext)
    {
        String serviceName = RuntimeHttpUtils.getServiceNameWithVersion(msgContext);
        MethodType method = (MethodType)msgContext.getProperty("HTTP_METHOD_OBJECT");

        // Same layout as getSchemaKey but without the content type, e.g. "S_/a_get".
        return serviceName + "_" + msgContext.getResourcePath() + "_" + method.toString()
                .toLowerCase(
                        Locale.getDefault());

    }

    /**
     * Returns the content based on the message flow
     * @param synCtx
     * @return
     */
    public static IContent getContent(MessageContext synCtx)
    {
        // Only REST contexts are supported. Other types throw ClassCastException.
        RestMessageContext restMsgCtx = (RestMessageContext)synCtx;
        if (restMsgCtx.isResponse())
        {
            return restMsgCtx.getResponseContent();
        }
        else
        {
            return restMsgCtx.getRequestContent();
        }
    }
}

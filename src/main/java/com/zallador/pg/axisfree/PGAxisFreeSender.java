package com.zallador.pg.axisfree;

import com.zallador.pg.axisfree.contenttype.AxisFreeContentTypesManager;
import com.zallador.pg.axisfree.formatter.AxisFreeMessageFormatter;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.util.ConfigUtil;

import java.io.ByteArrayOutputStream;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.commons.lang3.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This class has the method used by the PG Axis Free sending component to format a REST response message. This
 * implementation minimizes performance overhead by determining whether re-formatting from the provider's native type
 * to any other type is necessary.
 */
public class PGAxisFreeSender
{
    /**
     * Format the response message. The formatter registered for the message type of the response MessageContext is
     * looked up. If a response content type is already set and the formatter's content type differs from the message
     * type, the message is written out with the formatter and becomes the response body. Otherwise only the response
     * content type is set from the formatter.
     *
     * @param rmc
     *            The handled request MessageContext
     */
    public static void formatResponse(RestMessageContext rmc)
    {
    	AxisFreeContentTypesManager mgr = (AxisFreeContentTypesManager)ConfigUtil.getInstance().getBean("contentTypeHandlerAxisFree");
        String messageFormatString = getMessageFormatterProperty(rmc);
        // A fault already processed by the service is left untouched. Only the exact string "true"
        // stops formatting here; any other value lets the response be formatted.
        if (rmc.getProperty("$IS.SERVICE.FAULT.PROCESSED") != null
                && rmc.getProperty("$IS.SERVICE.FAULT.PROCESSED").equals("true")) {
            return;
        }

        AxisFreeConfiguration axisFreeConfig = mgr.getAxisFreeConfiguration();
        AxisFreeMessageFormatter axisFreeFormatter = axisFreeConfig.getMessageFormatter(messageFormatString);
        if (axisFreeFormatter == null)
        {
            // With no formatter registered for the message type there is nothing to format with,
            // so the response body and content type stay as they are.
            return;
        }
        String encoding = (String) rmc.getProperty("CHARACTER_SET_ENCODING");
        if (encoding == null)
        {
            encoding = "UTF-8";
        }
        String contentType = axisFreeFormatter.getContentType(rmc, encoding);
        // Only the media type before any ";" is compared, ignoring case. So "application/json;
        // charset=UTF-8" against "APPLICATION/JSON" keeps the native body. Re-serialization
        // happens only when a response content type already exists.
        boolean useFormatterVsNative = rmc.getResponseContentType() != null && contentType != null
                && !parseContentType(contentType).equalsIgnoreCase(parseContentType(messageFormatString));
        if (useFormatterVsNative)
        {
            OMOutputFormat format = new OMOutputFormat();
            format.setCharSetEncoding(encoding);
            ByteArrayOutputStream out = new ByteArrayOutputStream(2000);
            axisFreeFormatter.writeTo(rmc, format, out, false);
            // The formatted bytes replace the native body. The content type is then set to match
            // them.
            rmc.setHttpResponseBody(out.toByteArray());
            rmc.setProperty("ContentType", messageFormatString);
            rmc.setResponseContentType(axisFreeFormatter.getContentType(rmc, encoding));
        }
        else
        {
            // native
            if (contentType != null)
            {
                rmc.setResponseContentType(contentType);
            }
        }
    }

    /**
     * Returns the part of a content type before the first ";". For example, "text/xml;
     * charset=UTF-8" gives "text/xml". Null or empty input gives null.
     */
    private static String parseContentType(String contentType)
    {
        String val = null;
        if (!StringUtils.isEmpty(contentType))
        {
            int endIndex = contentType.indexOf(";");
            val = (endIndex != -1) ? contentType.substring(0, endIndex) : contentType;
        }
        return val;
    }
    
    private static String getMessageFormatterProperty(MessageContext msgContext) {
    	String messageFormatterProperty = null;
    	Object property = msgContext.getProperty("messageType");
    	if (property != null) {
			messageFormatterProperty = (String) property;
		}
    	return messageFormatterProperty;
    }
}

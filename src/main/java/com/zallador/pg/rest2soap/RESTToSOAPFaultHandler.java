/*
 * Chooses a content type for a fault reply and passes the fault element to the matching
 * convertor's handleResponse. The type comes from the message's ContentType property if set.
 * Otherwise it comes from the first Accept header entry, and failing that it is application/json.
 * The convertor is fetched from the ContentTypesManager bean.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.rest2soap.contentTypes.ContentTypesManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class RESTToSOAPFaultHandler {
    public static void handleFault(MessageContext msgCtx, OMElement faultElement) throws AxisFault {
        String contentType = (String) msgCtx.getProperty("ContentType");
        if (contentType == null) {
        	Map inHeaders = (Map) msgCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
			contentType = HttpUtils.getHeaderValue(inHeaders, "Accept", null);
			if (contentType != null) {
				// Only the first Accept entry is used, with parameters cut off: "text/xml;q=0.9,
				// application/json" becomes "text/xml;q=0.9", then "text/xml".
				int end = contentType.indexOf(',');
				if (end >= 0) {
					contentType = contentType.substring(0, end);
				}
				end = contentType.indexOf(';');
				if (end >= 0) {
					contentType = contentType.substring(0, end);
				}
				contentType = contentType.trim();
				if (contentType.length() == 0 || contentType.indexOf('*') >= 0) {
					contentType = null;
				}
			}
        }
        
        if (contentType == null) {
        	contentType = "application/json";
        }
        
        ContentTypesManager mgr = (ContentTypesManager)ConfigUtil.getInstance().getBean(ContentTypesManager.DEFAULT_NAME);
        // The lookup is by exact map key; a type with no registered convertor falls back to JSON.
        RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(contentType);
        if (contentTypeConvertor == null) {
        	contentTypeConvertor = mgr.getContentTypeConvertor("application/json");
        }
        contentTypeConvertor.handleResponse(msgCtx, faultElement);
    }

}

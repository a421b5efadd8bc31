/*
 * Turns a SOAP fault element into the response format the REST caller expects. The type comes from
 * the Accept header, then from the message's ContentType property, with JSON as the default. The
 * matching converter from the content-types manager bean writes the fault, and the chosen type is
 * then stored on the message.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.rest2soap.contentTypes.ContentTypesManager;
import com.zallador.pg.utils.HttpUtils;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class RESTToSOAPFaultHandler {

	public static void handleFault(MessageContext msgCtx, OMElement faultElement) throws AxisFault {
		Map inHeaders = HttpUtils.getRequestHeaders(msgCtx);
		String contentType = HttpUtils.getHeaderValue(inHeaders, "Accept", null);
		
		if (contentType == null) {
			contentType = (String) msgCtx.getProperty("ContentType"); 
		}
		
		// Form-encoded requests are answered in JSON: Accept "application/x-www-form-urlencoded"
		// yields "application/json".
		if (contentType == null || "application/x-www-form-urlencoded".equals(contentType)) {
			contentType = "application/json";
		}
		String modifiedContentType = RESTToSOAPConvertor.getModifiedContentType(contentType);
		ContentTypesManager mgr = (ContentTypesManager) BeanConfigUtil.getInstance().getBean(ContentTypesManager.DEFAULT_NAME);
		RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(modifiedContentType);
		
		// If no converter is registered under the modified type, the JSON converter is used and
		// JSON becomes the stored type.
		if (contentTypeConvertor ==  null) {	
			contentType = "application/json";
			contentTypeConvertor = mgr.getContentTypeConvertor(contentType);
		}
		
		contentTypeConvertor.handleResponse(msgCtx, faultElement);
		// The type stored in both properties is the unmodified type, or JSON after a failed
		// lookup.
		msgCtx.setProperty("ContentType", contentType);
		msgCtx.setProperty("messageType", contentType);
	}

}

package com.zallador.pg.rest2soap;

import com.zallador.pg.rest2soap.contentTypes.ContentTypesManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.HttpUtils;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class RESTToSOAPFaultHandler {
    /**
     * Chooses the format of the fault from the ContentType property, then from the request's
     * Accept header, and falls back to application/json when neither is set.
     */
    public static void handleFault(MessageContext msgCtx, OMElement faultElement) throws AxisFault {
        String contentType = (String) msgCtx.getProperty("ContentType");
        if (contentType == null) {
        	Map inHeaders = (Map) msgCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
			contentType = HttpUtils.getHeaderValue(inHeaders, "Accept", null);
        }
        
        if (contentType == null) {
        	contentType = "application/json";
        }
        
        ContentTypesManager mgr = (ContentTypesManager)ConfigUtil.getInstance().getBean(ContentTypesManager.DEFAULT_NAME);
        // The lookup is by exact map key, so the chosen string must match a registered content
        // type as written.
        RESTToSOAPContentTypeConvertor contentTypeConvertor = mgr.getContentTypeConvertor(contentType);
        contentTypeConvertor.handleResponse(msgCtx, faultElement);
    }

}

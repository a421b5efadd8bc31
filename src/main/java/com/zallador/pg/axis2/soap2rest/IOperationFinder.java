/*
 * Contract for finding the operations that a REST-style request maps to, plus shared helpers that
 * end dispatch with an HTTP error. Both default methods write the status code and reason phrase
 * into the message context and then throw an AxisFault, so they never return normally.
 * throwAppropriateAxisFault chooses between 404 and 405 by probing the HTTP location table with
 * each known REST method prefixed to the matched location.
 */
package com.zallador.pg.axis2.soap2rest;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.HttpStatus;

public interface IOperationFinder {

  
    /**
     * The implementation shown, PathBasedOperationFinder, returns null when the service, the To
     * address or the location table is missing.
     */
    List<AxisOperation> getMatchingOperations(AxisService axisService, MessageContext messageContext) throws AxisFault, Exception;

    /**
    * Throws a 404 Response AxisFault
    * @param msgCtxt 
    * @param matchedHTTPLocation
    * @param LOG_RES
    * @throws AxisFault
    */
    default void throwResourceNotFound(MessageContext msgCtxt,
            String matchedHTTPLocation, GatewayLoggingResources LOG_RES) throws AxisFault {
        // The status code and phrase are placed on the context before the throw, since the fault
        // itself carries only the message text.
        msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 404);
        String statusMessage = HttpStatus.getStatusText(404);
        msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
        throw new AxisFault(LOG_RES.newMessage("0300.0134", matchedHTTPLocation).getMessage());
    }
    
    /** Throws either a 404 or a 405 AxisFault based on whether resource does not exist or method(s) not allowed 
     * 
     * @param msgCtxt
     * @param reqMethod
     * @param httpLocationTable
     * @param matchedHTTPLocation
     * @param LOG_RES
     * @throws AxisFault
     */
    default void throwAppropriateAxisFault(MessageContext msgCtxt, String reqMethod, Map httpLocationTable,
            String matchedHTTPLocation, GatewayLoggingResources LOG_RES) throws AxisFault {
        List<String> supportedMethods = new ArrayList<String>();
        List<String> restMethods = PGMediatorUtility.getRESTMethods();
        for (String method : restMethods) {
            // Table keys are the lower-cased method followed by the location, for example
            // "get/orders/{id}", so each known method is probed once.
            if (httpLocationTable.get(method.toLowerCase() + matchedHTTPLocation) != null)
                supportedMethods.add(method);
        }
        String msg = null;
        if (supportedMethods.isEmpty()) {
            /**
             * This case is while the resource exists but doesn't have a definition for the
             * method. So no methods can be returned just 404.
             */
            msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 404);
            String statusMessage = HttpStatus.getStatusText(404);
            msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
            msg = LOG_RES.newMessage("0300.0134", matchedHTTPLocation).getMessage();
        } else {
            msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 405);
            String statusMessage = HttpStatus.getStatusText(405);
            msgCtxt.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
            // For a 405 the response lists the allowed methods, so a headers map is needed; one is
            // created and attached when the context has none.
            Map httpHdrs = (Map) msgCtxt.getProperty(MessageContext.TRANSPORT_HEADERS);
            if (httpHdrs == null) {
                httpHdrs = new HashMap();
                msgCtxt.setProperty(MessageContext.TRANSPORT_HEADERS, httpHdrs);
            }
            // The Allow value is the list object itself, for example [GET, POST], not a joined
            // string.
            httpHdrs.put("Allow", supportedMethods);
            msgCtxt.setProperty(MessageContext.TRANSPORT_HEADERS, httpHdrs);
            msg = LOG_RES.newMessage("0300.0135", reqMethod, matchedHTTPLocation, supportedMethods).getMessage();
        }
        // Both branches reach this throw, so a caller never continues past this method.
        throw new AxisFault(msg);
    }
}

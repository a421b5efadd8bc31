/*
 * Resolves the Axis2 operation for a request by building a key from the HTTP method and request
 * path and matching it against the HTTP location table of the endpoint's binding. findOperation
 * takes the path from the To address and strips the service's version segment. It then prefixes
 * the HTTP method and forces a trailing slash, and hands the key to getOperationFromHTTPLocation,
 * which returns the first table entry whose key is a prefix of it. The result is null when the
 * service, the To address, the "endpoint" property or the table is missing.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

public class PGHTTPLocationBasedDispatcher {

    public PGHTTPLocationBasedDispatcher() {}

    public AxisOperation findOperation(AxisService axisService, MessageContext messageContext) {

        if (axisService != null && messageContext.getTo() != null) {
            String uri = messageContext.getTo().getAddress();
           
            String vs_display_name = (String) axisService.getParameterValue("pg.vs.displayName");
            
            // get HTTP location
            String httpLocation = CommonUtils.parseRequestURL(uri, vs_display_name, true);


            String httpMethod = (String) messageContext.getProperty("HTTP_METHOD_OBJECT");

            // The version gets a leading "/" so it is removed only as a leading path segment, e.g.
            // version "v1" turns "/v1/orders" into "/orders".
            String versionNumber = VersioningUtils.getServiceVersion(axisService);
            if (versionNumber != null) {
                versionNumber = "/" + versionNumber;
               httpLocation = removeVersionFromHttpLocation(httpLocation , versionNumber);
            } 
            // Builds the lookup key: method "GET" and location "/orders" become "GET/orders", then
            // "GET/orders/" below.
            httpLocation = httpMethod + httpLocation;
           
            // The trailing slash makes the key end on a segment boundary before the prefix
            // comparison.
            if (!httpLocation.endsWith("/")) {
                httpLocation = httpLocation.concat("/");
            }

            // This property is filled by PGVersionURLBasedDispatcher.setEndpointInfo during
            // service lookup, so the service must be found first.
            AxisEndpoint axisEndpoint = (AxisEndpoint) messageContext.getProperty("endpoint");
            if (axisEndpoint != null) {
                // look the operation up in the binding's HTTP location table
                Map httpLocationTable = (Map) axisEndpoint.getBinding().getProperty("HTTPLocationTable");
                if (httpLocationTable != null) {
                    return getOperationFromHTTPLocation(httpLocation, httpLocationTable);
                }
            }
        }
        return null;
    }
    
    private String removeVersionFromHttpLocation(String httpLocation, String versionNumber) {
        // check if httpLocation starts with version remove it
        if (httpLocation.startsWith(versionNumber)) {
            httpLocation = httpLocation.replaceFirst(versionNumber, "");
        }
        
        return httpLocation;
    }

    /**
     * Entries are tried in the map's iteration order and the first key that is a prefix of
     * requestPath wins; returns null when no key matches.
     */
    private AxisOperation getOperationFromHTTPLocation(String requestPath, Map httpLocationTable) {
        Collection httpLocations = httpLocationTable.entrySet();
        Iterator iter = httpLocations.iterator();
        
        while (iter.hasNext()) {
            Map.Entry locationEntry = (Map.Entry) iter.next();
            int index = requestPath.indexOf((String) locationEntry.getKey());
            
            //only match if path location matches from start of path for this condition to be true
            if (index == 0) {
                return (AxisOperation) locationEntry.getValue();
            }        
        }
        return null;
    }

}

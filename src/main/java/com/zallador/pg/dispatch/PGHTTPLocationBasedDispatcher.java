package com.zallador.pg.dispatch;

import com.zallador.pg.axis2.rest20.PGRestDispatcher;
import com.zallador.pg.config.VersioningUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * Matches a REST request against the HTTPLocationTable of the endpoint binding, whose keys are the
 * HTTP method followed by the path.
 */
public class PGHTTPLocationBasedDispatcher {

	/**
	 * This method will be used to find the matching operation for the given request.
	 * The HTTP method and the request path (without the service version) are matched
	 * against the HTTP location table of the endpoint binding.
	 * If nothing matches null is returned.
	 * 
	 * @param axisService
	 * @param messageContext
	 * @return AxisOperation
	 */
	public AxisOperation findOperation(final AxisService axisService, final MessageContext messageContext) {
        // Without a service or a To address there is nothing to match, so null is returned.
        if (axisService != null && messageContext.getTo() != null) {
            final String uri = messageContext.getTo().getAddress();
            final String vs_display_name = (String) axisService.getParameterValue("pg.vs.displayName");
            String httpLocation = PGRestDispatcher.parseRequestURL(uri, vs_display_name, true);
            final String httpMethod = (String) messageContext.getProperty("HTTP_METHOD_OBJECT");
            if (httpLocation != null) {
            	// Retrieve service version
                String versionNumber = VersioningUtils.getServiceVersion(axisService);
                // Remove service version if it is present 
                if (versionNumber != null) {
                    // The leading "/" means only a version at the very start is removed: with
                    // version "v2", "/v2/orders" becomes "/orders".
                    versionNumber = "/" + versionNumber;
                    httpLocation = removeVersionFromHttpLocation(httpLocation, versionNumber);
                }

                // Generate the full URL
                httpLocation = httpMethod + httpLocation;
				if (!httpLocation.endsWith("/")) {
					httpLocation += "/";
				}
                
                // Retrieve the map of defined operations
                final AxisEndpoint axisEndpoint = (AxisEndpoint)messageContext.getProperty("endpoint");
                if (axisEndpoint != null) {
                    final Map httpLocationTable= (Map) axisEndpoint.getBinding().getProperty("HTTPLocationTable");
                    if (httpLocationTable != null) {
                        return getOperationFromHTTPLocation(httpLocation, httpLocationTable);
                    }
                }
            }
            return null;
        }
        return null;
    }
	
	/**
	 * When service versions are used, we need to remove the version info from the http location in order to match the one in 
	 * the http location table 
	 * 
	 * @param httpLocation - REST URL 
	 * @param versionNumber - version as process in PG
	 * @return
	 */
	private String removeVersionFromHttpLocation (String httpLocation, final String versionNumber) {
        if (httpLocation.startsWith(versionNumber)) {
            // replaceFirst reads the version as a regular expression. startsWith has already found
            // it literally at index 0, which is where the first match then starts.
            httpLocation = httpLocation.replaceFirst(versionNumber, "");
        }
        return httpLocation;
    }
	
	/**
	 * This will fetch the operation using the http location
	 * @param requestPath
	 * @param httpLocationTable
	 * @return AxisOperation operationToReturn
	 */
	private AxisOperation getOperationFromHTTPLocation(final String requestPath, final Map httpLocationTable) {
		final Collection httpLocations = httpLocationTable.keySet();
		final Iterator iter = httpLocations.iterator();
		int index;
		while (iter.hasNext()) {
			final String location = (String) iter.next();

			// The first table key, in the map's iteration order, that is a prefix of the request
			// wins; there is no longest-match rule. Null is returned when no key matches.
			if ((index = requestPath.indexOf(location)) == 0) {
				return (AxisOperation)httpLocationTable.get(location);
			}
		}
		
		return null;
	}
}

package com.zallador.pg.dispatch;

import com.zallador.pg.config.VersioningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.util.Utils;

/**
 * This class will be called in the flow when a request comes in to the system.
 * Finds the Axis2 service and the endpoint to look for.
 * 
 * Steps.
 * Get the URL.
 * If the header has "PGServiceKey" set, that service is used.
 * 
 *
 */
public class PGVersionURLBasedDispatcher extends AbstractDispatcher {
	public static final String VERSION_DISPATCHER_NAME = "PGVersionURLBasedDispatcher";

	/**
	 * Calls the PGHTTPLocationBasedDispatcher to find the operation.
	 * @param msgContext
	 * @return the matching operation
	 * @throws AxisFault
	 */
	@Override
	public AxisOperation findOperation(AxisService service,
			MessageContext msgContext) throws AxisFault {
		PGHTTPLocationBasedDispatcher locationBasedDispatcher = new PGHTTPLocationBasedDispatcher();
		return locationBasedDispatcher.findOperation(service, msgContext);
	}

	/**
	 * service finder finds the service
	 * endpoint finder finds the endpoint
	 * both return results independent of each other
	 */
	@Override
	public AxisService findService(MessageContext msgContext) throws AxisFault {
		AxisService service = null;
		String serviceName = null;
		AxisService axisServiceAlreadyFound = msgContext.getAxisService();
        
		// a service already found for a REST request is kept
        if (axisServiceAlreadyFound != null && msgContext.isDoingREST()) {
            return axisServiceAlreadyFound;  
        }
		
		PGServiceFinder serviceFinder = new PGServiceFinder();
		
		// get the service name from the header
		Map transportHeadersMap = (Map) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
		if (transportHeadersMap != null){
			Object serviceKey = transportHeadersMap.get("PGServiceKey");
			if (serviceKey != null) {
				serviceName = (String) serviceKey;
			}
		}
		
        String address = msgContext.getTo().getAddress();
        String serviceOpPart = Utils.getServiceAndOperationPart(address, msgContext.getConfigurationContext().getServiceContextPath());

		if(serviceName != null){
			service = serviceFinder.getServiceForName(serviceName, msgContext.getConfigurationContext());
			// marks the request as a versioned one
			msgContext.setProperty("pg.isVersionIncluded", true);
			transportHeadersMap.remove("PGServiceKey");
		}
		else{ // assumed url based request
			if(serviceOpPart != null){
				String serviceOpPartWithoutSlashes = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
				String[] pathElementsArray = serviceOpPartWithoutSlashes.split("/");
				if (pathElementsArray != null && pathElementsArray.length > 0){
					ArrayList<String> pathElementsCollection = new ArrayList<String>(Arrays.asList(pathElementsArray));
					service = serviceFinder.findServiceFromURL(msgContext, pathElementsCollection);
				}
			}
		}
		
		//The endpoint finder finds the endpoint path
		setEndpointInfo(service, msgContext, serviceOpPart);
		return service;
	}

	/**
	 * Sets the endpoint for the service in the message context. 
	 */
	private void setEndpointInfo(AxisService axisService,
			MessageContext msgContext, String url) {
		if(axisService != null){
			Map endpoints = axisService.getEndpoints();
			if(endpoints != null){
				if(endpoints.size() == 1 || (endpoints.size() == 2 && url == null)){ //two real endpoints are chosen by the URL below
				    msgContext.setProperty("endpoint", endpoints.get(axisService.getEndpointName()));
				}
				else if(endpoints.containsKey("nonUsedEndpoint") && endpoints.size() == 2){ 
					msgContext.setProperty("endpoint", endpoints.get(axisService.getEndpointName()));
				} else if (url != null) {
					String[] temp = url.split("/");
					int movablePointer = 1;
					if(VersioningUtils.isVersioningInfoIncludedAtRuntime(msgContext)){
						movablePointer = 2;
					}
					String serviceName = temp[temp.length - movablePointer];
					int periodIndex = serviceName.lastIndexOf('.');
					if (periodIndex != -1) {
						String endpointName = serviceName
								.substring(periodIndex + 1);
						msgContext.setProperty("endpoint",
								endpoints.get(endpointName));
					}
					String endpointName = serviceName.substring(serviceName.indexOf(".") + 1);
					AxisEndpoint endpoint = (AxisEndpoint) endpoints.get(endpointName);
					if(endpoint != null){
						msgContext.setProperty("endpoint", endpoint);
					}			
				}
			}
		}		
	}

	@Override
	public void initDispatcher() {
		init(new HandlerDescription("PGVersionURLBasedDispatcher"));
	}
}

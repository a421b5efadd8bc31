package com.zallador.pg.mediators;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.factory.ODataResourceFilterMediatorFactory;
import com.zallador.pg.service.ServiceFinderMatch;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This mediator checks whether the resources falls inside the configured resource array
 *
 */
@SupportedServiceTypes({ ServiceType.ODATA })
public class ODataResourceFilterMediator extends AbstractMediator {

	//Array containing the allowed resources.
	//All resources that match one of the resources contained in here are allowed
	private List<ODataResourceFilterMediatorFactory.ResourceInfo> allowedResources;

	public ODataResourceFilterMediator(List<ODataResourceFilterMediatorFactory.ResourceInfo> resources) {
		
		// A null list allows no resource, so every path except the exempt ones gets a 404.
		allowedResources = resources == null ? new ArrayList<ODataResourceFilterMediatorFactory.ResourceInfo>() : resources;
	}
	
	@Override
	public boolean mediate(MessageContext msgCtx) {
		
		// A missing property makes getResourcePath throw a NullPointerException.
		ServiceFinderMatch requestUrl = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
		
		String resourcePath = requestUrl.getResourcePath();
		
		//If no resource is provided, don't do anything as this mediator only concerns about /myentities
		if (resourcePath.isEmpty() 
				|| resourcePath.equals("/")
				|| resourcePath.startsWith("/$")) { 

			// System paths such as "/$metadata" bypass the filter.
			return true;
		}

		//Check all allowed resources if the requestUrl starts with one of them
		for (ODataResourceFilterMediatorFactory.ResourceInfo allowedResource : allowedResources) {
			// The match ends at a segment boundary: allowed "/Orders" also admits "/Orders(1)" and
			// "/Orders/$count", but not "/OrdersArchive".
			if (matchesResource(resourcePath, allowedResource.getResource())) {
				return true;
			}
		}
		
		//If there is no match, then block by throwing an exception that leads to a 404 status code
		HttpUtils.setErrorCode(msgCtx, 404);
		// The status is set before throwing, so the error response carries 404.
		throw new PGException(this.getClass(), "0050.0670", new Object[] {requestUrl.getServicePath()});
	}

	private static boolean matchesResource(String path, String resource) {
		if (!path.startsWith(resource)) {
			return false;
		}
		if (path.length() == resource.length() || resource.endsWith("/")) {
			return true;
		}
		char next = path.charAt(resource.length());
		return next == '/' || next == '(';
	}
	
}

/*
 * Axis2 dispatcher that finds the target service for a request and passes operation lookup to
 * PGHTTPLocationBasedDispatcher. findService returns an already-set REST service as is. Otherwise
 * it takes the service name from the PGServiceKey transport header, or splits the
 * service/operation part of the To address into segments and resolves them through
 * PGServiceFinder. It then stores the chosen endpoint under "endpoint", which the location lookup
 * in findOperation reads, so service lookup has to come first. When InvokeState reports an RG
 * connection and allowEGInvokeOnly is set, the found service gets all transports enabled.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.common.BaseCommonUtils;
import com.zallador.pg.metrics.SOAPMetrics;
import com.zallador.pg.utils.VersioningUtils;
import com.wm.app.b2b.server.InvokeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.HandlerDescription;
import org.apache.axis2.engine.AbstractDispatcher;
import org.apache.axis2.util.Utils;

public class PGVersionURLBasedDispatcher extends AbstractDispatcher
{
   
    /**
     * Name given to this handler's description in initDispatcher.
     */
    public static final String VERSION_DISPATCHER_NAME = "PGVersionURLBasedDispatcher";
 
    /**
     * Finds the operation through the HTTP location of the request.
     */
    public AxisOperation findOperation(AxisService service, MessageContext messageContext) throws AxisFault
    {
        // A new instance per call is enough because the location dispatcher holds no fields.
        PGHTTPLocationBasedDispatcher locationBasedDispatcher = new PGHTTPLocationBasedDispatcher();
        return locationBasedDispatcher.findOperation(service, messageContext);
    }


    @SuppressWarnings("rawtypes")
    public AxisService findService(MessageContext messageContext) throws AxisFault
    {
        // start the SOAP metrics timer if not already started
        SOAPMetrics.startTimerIfNotDone(messageContext);

        AxisService service = null;
        String serviceName = null;
        
        
        /*
         * Enabling the service for GatewayISInvoke
         * check if there is an AxisService set on RGw connection and allow EG only for 
         * RGw conn as well
         */
        boolean allowEGInvokeOnly = BaseCommonUtils.getExtendedConfigurationBooleanValue("allowEGInvokeOnly");
        boolean isRGConnection = InvokeState.isRGConnection();
        // Only REST requests take the early return with a service set before this dispatcher ran;
        // SOAP requests are resolved again below.
        AxisService axisServiceAlreadyFound = messageContext.getAxisService();		
        
        // Check if service exists and Type is REST
        if (axisServiceAlreadyFound != null && messageContext.isDoingREST())
        {
        	if (isRGConnection && allowEGInvokeOnly)
        	{
        		axisServiceAlreadyFound.setEnableAllTransports(true);        	
        	}
            return axisServiceAlreadyFound;
        }

        PGServiceFinder serviceFinder = new PGServiceFinder();
        Map transportHeadersMap = (Map) messageContext.getProperty("TRANSPORT_HEADERS");
        if (transportHeadersMap != null)
        {
            // When present, the header value is used as the Axis service name and takes precedence
            // over the URL path.
            Object serviceKey = transportHeadersMap.get("PGServiceKey");

            if (serviceKey != null)
            {
                serviceName = (String) serviceKey;
            }
        }

        String address = messageContext.getTo().getAddress();
        // Computed even when the header gives the name, because setEndpointInfo also uses it to
        // pick the endpoint.
        String serviceOpPart = Utils.getServiceAndOperationPart(address,
                messageContext.getConfigurationContext().getServiceContextPath());
        if (serviceName != null)
        {
            service = serviceFinder.getServiceForName(serviceName, messageContext.getConfigurationContext());
            // Same flag PGServiceFinder sets when the path matched a version node; a service named
            // by key counts as version-specific.
            messageContext.setProperty("pg.isVersionIncluded", Boolean.TRUE);

            // the service key header has been consumed
            transportHeadersMap.remove("PGServiceKey");
        }
        else if (serviceOpPart != null)
        {
            // E.g. "/orders/v1/" becomes "orders/v1" and then ["orders", "v1"]; split returns at
            // least one element, so an empty string gives [""].
            String serviceOpPartWithoutSlashes = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
            String[] pathElementsArray = serviceOpPartWithoutSlashes.split("/");

            List<String> pathElementsCollection = null;

            if (pathElementsArray != null && pathElementsArray.length > 0)
            {
                // A mutable copy is needed because PGServiceFinder removes matched segments from
                // the list while walking the tree.
                pathElementsCollection = new ArrayList<String>(Arrays.asList(pathElementsArray));
                PGServiceFindResult findResult = serviceFinder.findServiceFromURL(messageContext,
                        pathElementsCollection);

                service = findResult.getService();
            }
        }
        
        // if service found set the endpoint
        setEndpointInfo(service, messageContext, serviceOpPart);
        
        
        
        /*
         * Enabling the service for GatewayISInvoke
         * check if there is an AxisService set on RGw connection and allow EG only for 
         * RGw conn as well
         */
        if (service != null && isRGConnection && allowEGInvokeOnly)
        {
        	// Same transport enabling as the early return above, applied to a service resolved
        	// here.
        	service.setEnableAllTransports(true);        	
        }

        return service;
    }
    
    /**
     * Method sets the "endpoint" property on the message context once the actual
     * service has been found.
     * @param axisService
     * @param messageContext
     * @param url - used to get endpoint name
     */
    private void setEndpointInfo(AxisService axisService, MessageContext messageContext, String url)
    {
        String endPointName = null;
        if (axisService != null)
        {
            @SuppressWarnings("rawtypes")
            Map endpoints = (Map) axisService.getEndpoints();
            if (endpoints != null)
            {
                // With a single endpoint, or two endpoints and no path, the service's default
                // endpoint name selects the endpoint.
                if (endpoints.size() == 1 || (endpoints.size() == 2 && url == null))
                {

                    messageContext.setProperty("endpoint", endpoints.get(axisService.getEndpointName()));
                    
                }else if(endpoints.containsKey("nonUsedEndpoint") && endpoints.size() == 2){
                	// Two endpoints where one is "nonUsedEndpoint" also fall back to the default
                	// endpoint.
                	messageContext.setProperty("endpoint", endpoints.get(axisService.getEndpointName()));
                } else if (url != null)
                {
                	String serviceName;
                	
                    String[] temp = url.split("/");
                    
                    // The endpoint name comes from the last path segment, or from the one before
                    // it when version information was included at runtime.
                    int movablePointer = 1;
                    if(VersioningUtils.isVersioningInfoIncludedAtRuntime(messageContext)){
						movablePointer = 2;
					}
                  
                    serviceName = temp[temp.length - movablePointer];
                     
                    // For segment "b.X" the text after the last "." gives endpoint "X".
                    int periodIndex = serviceName.lastIndexOf('.');
                    if (periodIndex != -1)
                    {
                        // endpoint named after the part behind the last "."
                        endPointName = serviceName.substring(periodIndex + 1);
                        messageContext.setProperty("endpoint", endpoints.get(endPointName));
                    } 
                   
                    // This second lookup uses the text after the first "." and replaces the choice
                    // only when that endpoint exists: "b.X.Y" tries "Y" above, then "X.Y". A
                    // segment without "." gives index 0, so the whole segment "b" is tried.
                    endPointName = serviceName.substring(serviceName.indexOf('.') + 1);
                    AxisEndpoint endpoint = (AxisEndpoint)endpoints.get(endPointName);
                    if(endpoint != null){
                        messageContext.setProperty("endpoint", endpoint);
                    }

                    
                
                }
            }
        }
       

    }

    @Override
    public void initDispatcher()
    {
        init(new HandlerDescription(VERSION_DISPATCHER_NAME));
    }

}

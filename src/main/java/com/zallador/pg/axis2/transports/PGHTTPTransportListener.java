/*
 * Routes each inbound web-services HTTP request to one of three paths. URLs naming a known web
 * service descriptor, or asking for WSDL or XSD, go straight to the parent listener. REST services
 * found by the "restServiceManager" bean go to a MediatorHttpHandler when the redirect property is
 * on. All other requests get a missing or custom Content-Type resolved, then reach the parent
 * between request and response transport logging. printServiceWSDL applies the same descriptor
 * check and otherwise serves the WSDL or XSD of the Axis service matched from the URL. The static
 * helpers write the content type into both the request header and the HTTPState's ContentInfo.
 */
package com.zallador.pg.axis2.transports;

import com.zallador.pg.axis2.contenttype.CustomContentTypesManager;
import com.zallador.pg.axis2.contenttype.DefaultContentTypeHandler;
import com.zallador.pg.axisfree.MediatorHttpHandler;
import com.zallador.pg.axisfree.RestMessageContextFactory;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.dispatch.Node;
import com.zallador.pg.dispatch.PGServiceFinder;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.PGRestService;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.PGServiceManager;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.util.Utils;

public class PGHTTPTransportListener extends HTTPTransportListener {
	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources( PGHTTPTransportListener.class, PGLoggingResources.LoggingFacility.MED_LISTENER);
	protected static final WmJournalLogger logger = LOG_RES.logger();
	
	@Override
	public void init(ConfigurationContext axisConf, TransportInDescription transprtIn) throws AxisFault {
		super.init(axisConf, transprtIn);
	}
	
	@SuppressWarnings("unused")
	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
	    // The request URL is read once and drives every routing decision below.
	    String requestUrl = state.getReqHdr().getRequestUrl();
		if ( logger.isDebugEnabled() ) {
			logger.debug("0100.0001", state.getRemoteAddr());
			logger.debug("0100.0002", requestUrl);
		}
	    // Descriptor and WSDL/XSD requests bypass the content-type rewriting and transport logging
	    // done further down.
	    if (isNonPGInvoke(requestUrl)) {
            return super.process(state);    
        }
	    
	    // The redirect property is tested first, so the service lookup by URL only runs when
	    // redirect is enabled.
	    if (isRestServiceRedirectEnabled() && isServiceDeployedToAxisFree(requestUrl) ) {
	    	MediatorHttpHandler axisFreeHttpHandler = new MediatorHttpHandler();
	    	
	    	@SuppressWarnings("unchecked")
			PGServiceManager<PGRestService> restServiceManager = (PGServiceManager<PGRestService>)ConfigUtil.getInstance().getBean("restServiceManager");
	    	// The handler is configured only when the manager bean exists, but the request is
	    	// handed to it in either case and never reaches the parent listener.
	    	if (restServiceManager != null) {
	    		axisFreeHttpHandler.setDirective("ws");
	    		axisFreeHttpHandler.setServiceManager(restServiceManager);
				
				RestMessageContextFactory contextFactory = new RestMessageContextFactory();
				axisFreeHttpHandler.setMessageContextFactory(contextFactory);
				// The context factory gets the manager's own service finder, so REST lookups
				// inside the handler use the finder whose directive was set to "ws" during the URL
				// check.
				contextFactory.setServiceFinder(restServiceManager.getServiceFinder());
	    	}
	    	return axisFreeHttpHandler.process(state);
	    }
	    
	    //Take the content type from the inbound request
      String contentType = state.getReqHdr().getFieldValue("Content-Type");
      
      // The service is looked up from the URL only when the client sent no Content-Type, so a
      // service-specific default can be applied; requests that carry a Content-Type skip this
      // block.
      if(contentType == null  ) {
        //This flow is trying to find out the type of service
        // deployed by looking at the URL
          IConfigurationContextSupplier configContextSupplier = (IConfigurationContextSupplier)ConfigUtil.getInstance().getBean( "configurationcontextsupplier");
          ConfigurationContext configurationContext = configContextSupplier.getConfigurationContext();
          String serviceOpPart = Utils.getServiceAndOperationPart(requestUrl, configurationContext.getServiceContextPath());
          if(serviceOpPart != null) {
            String serviceOpPartWithoutSlashes = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
            // For example, a service/operation part of "/Orders/v2/" becomes "Orders/v2" and then
            // the path elements ["Orders", "v2"], which the finder matches against deployed
            // services.
            String[] pathElementsArray = serviceOpPartWithoutSlashes.split("/");
            if(pathElementsArray != null && pathElementsArray.length > 0) {
              ArrayList<String> pathElementsCollection = new ArrayList<String>(Arrays.asList(pathElementsArray));
              PGServiceFinder serviceFinder = new PGServiceFinder();
              Node nodeMatching =  serviceFinder.findServiceFromURL(pathElementsCollection,true, configurationContext);
              //Set a default content type based on the matched service
              if(nodeMatching != null) {
                addContentTypeHeaderIfNotPresent(state.getReqHdr(), 
                                                nodeMatching,
                                                configurationContext,
                                                serviceFinder, state);
              }
            }
          
          }
      }
	    
      // This runs after any default was filled in above, so a type added there is mapped like a
      // client-sent one. If the type is still missing and there is no SOAPAction header, the JSON
      // default is applied.
      resetCustomContentTypes(state);
      
      //Log the transport information
      TransportInformationLogger.getInstance().log(state);
      
      // Response logging happens only when the parent returns normally; an exception from the
      // parent skips it.
      boolean retValue = super.process(state);
      
      //log the transport information at Response
      TransportInformationLogger.getInstance().logResponse(state);
      
      return retValue;
	}
	
	/**
	 * The property is re-read on every request. Boolean.valueOf yields false for a null value or
	 * for anything other than "true" in any letter case.
	 */
	private static boolean isRestServiceRedirectEnabled() {
	    Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
	    String mediatorRestServiceRedirect = cfgProps.getProperty("pg.mediator.rest-service-redirect");
	    return Boolean.valueOf(mediatorRestServiceRedirect);
	}
	
	/**
	 * Sets the "ws" directive on the manager's finder before the lookup. The result is true only
	 * for a service whose type is REST.
	 */
	private boolean isServiceDeployedToAxisFree(String requestUrl) {
		PGServiceManager<?> serviceManager = (PGServiceManager<?>)ConfigUtil.getInstance().getBean("restServiceManager");
		serviceManager.getServiceFinder().setDirective("ws");
		
	    Service service = serviceManager.getByUrl(requestUrl);
	    return service != null && service.getServiceType() == ServiceType.REST;
	}

	private void addContentTypeHeaderIfNotPresent(HttpHeader reqHdr,
                                                Node nodeMatching,
                                                ConfigurationContext configurationContext,
                                                PGServiceFinder serviceFinder,
                                                ProtocolState state) throws AxisFault {
    if(nodeMatching == null || nodeMatching.getType() == null) {
      //No service version entry found
      return;
    }
    
    AxisService service = null;
    // A SERVICE_NAME match means the URL named only the service, so the finder chooses the
    // version. A VERSION match means the URL carried the version, which is recorded in the
    // "pg.isVersionIncluded" request field. Any other node type leaves service null.
    switch (nodeMatching.getType()) {
    case SERVICE_NAME:
      service = serviceFinder.getServiceVersion(nodeMatching, configurationContext);
      break;
    case VERSION:
      //Indicate that the version is included in the URL
      reqHdr.setField("pg.isVersionIncluded", "true");
      service = serviceFinder.getServiceForName(nodeMatching.getServiceKey(),configurationContext);
      break;
    default:
    }
    
    //Set the default content type of the service
    String axisServiceName = service.getName();
    DefaultContentTypeHandler hdlr = (DefaultContentTypeHandler) ConfigUtil.getInstance().getBean("defaultContentTypeHandler");
    String defaultRequestContentTypeForService = hdlr.getDefaultRequestContentTypeForService(axisServiceName);
    String defaultCharSetEncodingForService = hdlr.getDefaultCharSetEncodingForService(axisServiceName);
    // A per-service default request type, together with its charset, takes precedence. Otherwise
    // setDefaultContentType applies JSON, but only for request types 1 and 2.
    if(defaultRequestContentTypeForService != null) {
      setContentEncodingHeader(reqHdr, state, defaultRequestContentTypeForService, defaultCharSetEncodingForService);
    } else {
      //Set the default content-type to JSON
      setDefaultContentType(state, reqHdr);
    }
  }

  /**
	 * Checks whether the request is left to the default listener: it either
	 * targets a web service descriptor known to IS or asks for a WSDL or XSD.
	 * @param requestUrl the request URL
	 * @return true if the request is not a virtual service invocation
	 */
	protected boolean isNonPGInvoke(String requestUrl) {
		// A null descriptor means the URL does not name an IS web service descriptor, and the
		// request is treated as a virtual service invocation.
		WSDServiceName uriDesc = new WSDServiceName(requestUrl);
		NSWSDescriptor theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
		boolean isAVirtualServiceInvoke = theWSD == null ; 
		// WSDL/XSD detection is case-insensitive: for example, "/ws/Foo?wsdl" upper-cases to end
		// with "?WSDL", so the method returns true even when no descriptor exists.
		return ( requestUrl != null &&  (!isAVirtualServiceInvoke || requestUrl.toUpperCase().endsWith("?WSDL")  ||  requestUrl.toUpperCase().contains("?WSDL=") || requestUrl.toUpperCase().contains("?XSD=")));
	}
	
	@SuppressWarnings("unchecked")
	protected void resetCustomContentTypes(ProtocolState state) {
		HttpHeader reqHdr = state.getReqHdr();
		// SOAPAction is consulted only when Content-Type is absent: a request with a SOAPAction
		// header is left without a default type.
		String soapActionHeader = reqHdr.getFieldValue("SOAPAction");
		String contentType = reqHdr.getFieldValue("Content-Type");
		if (contentType != null) {
			CustomContentTypesManager mgr = 
					(CustomContentTypesManager)ConfigUtil.getInstance().getBean("contentTypeHandler");
			// A non-null native type means the client's type is registered as a custom type. The
			// header is replaced with the native type, and the client's value is kept in the
			// "custom-content-type" field.
			String nativeForCustomContent = mgr.getNativeContentType(contentType);
			if(nativeForCustomContent != null) {
				String computedContentType = nativeForCustomContent;
				String charSetEncoding = TransportUtils.getCharSetEncoding(nativeForCustomContent);
	          // A multipart body cannot be split into parts without its boundary, and the mapped
	          // native type lacks it. For example, a client type "application/x-up; boundary=abc"
	          // mapped to multipart/form-data becomes "multipart/form-data;boundary=abc".
	          if("multipart/form-data".equals(nativeForCustomContent)) {
	            //Obtain the boundary part of the content-type from the headers
	            String boundary = addBoundaryInformation(contentType);
	            if(boundary != null)  {
	              computedContentType = computedContentType + ";" + boundary;
	            }
	          }
				setContentEncodingHeader(reqHdr, state, computedContentType, charSetEncoding);
				reqHdr.setField("custom-content-type", contentType);
			}

		} else {
			if(soapActionHeader == null) {
			  setDefaultContentType(state, reqHdr);
			}
		}
	}
	
	/**
	 * Only request types 1 and 2 get the JSON default; other types are left without a
	 * Content-Type. The "pg.isContentType.added" field records that the type came from here rather
	 * than from the client.
	 */
	public static void setDefaultContentType(ProtocolState state, HttpHeader reqHdr) {
	    //No content-type set by client
      //for request types 2 and 1 set JSON as the content type
      int requestType = reqHdr.getRequestType();
      if((requestType == 2) || (requestType == 1)) {
        setContentEncodingHeader(reqHdr, state, "application/json", null);
        reqHdr.setField("pg.isContentType.added", "true");
      }
    }
	
	private static String addBoundaryInformation(String contentTypeFromClient) {
      // The search is case-sensitive, so "Boundary=" is not found. The returned text runs to the
      // end of the header: "x; boundary=abc; a=1" yields "boundary=abc; a=1".
      int startOfBoundary = contentTypeFromClient.indexOf("boundary");
      if(startOfBoundary != -1) {
        return contentTypeFromClient.substring(startOfBoundary);
      }
	  return null;
	}
	
	/**
	 * Keeps the header field and the HTTPState's ContentInfo in step; the cast requires the state
	 * to be an HTTPState. A null charEncoding leaves the encoding already stored in ContentInfo
	 * unchanged.
	 */
	public static void setContentEncodingHeader( HttpHeader hdr,
			                                   ProtocolState state, 
			                                   String header, 
			                                   String charEncoding) {
		hdr.setField("Content-Type", header);
		
		//Set the value within the HTTP state also
		ContentInfo contentInfo = ((HTTPState)(Object)state).getContentInfo();
		contentInfo.setContentType(header);
		if(charEncoding != null) {
	      contentInfo.setContentEncoding(charEncoding);
	    }
	}
	
	@Override
	protected void printServiceWSDL(String uri,
			MessageContext msgContext,
			AxisHttpRequest requestAdapter,
			AxisHttpResponse responseAdapter) throws AccessException,
			AxisFault, SocketException, NSException {
		
		//a web service descriptor known to IS is served by the default implementation
		WSDServiceName wsdSvcName = new WSDServiceName(uri);
	    NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
	    // Descriptors known to IS are served entirely by the parent implementation.
	    if(wsd != null) {
	    	super.printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
	    	return;
	    }
	    
	    AxisService service = null;
		String serviceOpPart = Utils.getServiceAndOperationPart(uri,msgContext.getConfigurationContext().getServiceContextPath());
        if (serviceOpPart != null) {
            String serviceOpPartWithoutSlashes = VersioningUtils.removeLeadingAndTrailingSlash(serviceOpPart);
            String[] pathElementsArray = serviceOpPartWithoutSlashes.split("/");
            if(pathElementsArray != null && pathElementsArray.length > 0) {
              ArrayList<String> pathElementsCollection = new ArrayList<String>(Arrays.asList(pathElementsArray));
              PGServiceFinder serviceFinder = new PGServiceFinder();
              // The finder resolves an AxisService from the path elements, using the message
              // context's configuration.
              service =  serviceFinder.findServiceFromURL(msgContext, pathElementsCollection);
            }
        }
      
        // With no matched service the parent writes the response, and the next check then skips
        // all further output.
        if(service == null) {
          super.printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
        }
		
		if(service != null) {
		  String wsdlName = wsdSvcName.getParameter("wsdl");
		  String xsdName = wsdSvcName.getParameter("xsd");
		  // An "xsd" parameter takes precedence over "wsdl". The wsd passed along is always null
		  // here, because a non-null descriptor returned earlier, so printXSD writes through
		  // service.printXSD.
		  if (xsdName != null) {
		    this.printXSD(responseAdapter, service, wsd, wsdSvcName, xsdName);
		  } else {
		    this.printWSDLUsingAxis(requestAdapter, responseAdapter, service, wsdlName);
		  }
		}
		return;
	}
	
	private void printXSD(AxisHttpResponse responseAdapter, AxisService service, NSWSDescriptor wsd, WSDServiceName wsdSvcName, String xsdName) throws AxisFault {
	    try {
	      responseAdapter.setStatus(200);
	      responseAdapter.setContentType("text/xml");
	      if (wsd != null) {
	        responseAdapter.getOutputStream().write(wsd.writeWSDLAsBytes(wsdSvcName.getWSDLImportLocation()));
	        responseAdapter.getOutputStream().flush();
	        responseAdapter.getOutputStream().close();
	      } else {
	        service.printXSD(responseAdapter.getOutputStream(), xsdName);
	      }
	    } catch (Exception e) {
	      // Any failure while writing, including I/O on the response stream, surfaces as an
	      // AxisFault.
	      throw AxisFault.makeFault(e);
	    }
	  }
	
	private void printWSDLUsingAxis(AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter, AxisService service, String wsdlName) throws AxisFault, SocketException {
		responseAdapter.setStatus(200);
	    responseAdapter.setContentType("text/xml");
	    // Without a "wsdl" parameter, the service's generated WSDL is written using the request's
	    // host. Otherwise the named user WSDL is written.
	    if (wsdlName == null) {
	      service.printWSDL(responseAdapter.getOutputStream(),
	          getHost(requestAdapter));
	    } else {
	      service.printUserWSDL(responseAdapter.getOutputStream(),
	          wsdlName, getHost(requestAdapter));
	    }
	}
	
}

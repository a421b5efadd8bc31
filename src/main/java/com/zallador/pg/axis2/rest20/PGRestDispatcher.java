package com.zallador.pg.axis2.rest20;

import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.dispatch.Node;
import com.zallador.pg.dispatch.OperationFinderResult;
import com.zallador.pg.dispatch.PGHTTPLocationBasedDispatcher;
import com.zallador.pg.dispatch.PGOperationFinder;
import com.zallador.pg.dispatch.PGVersionURLBasedDispatcher;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisEndpoint;
import org.apache.axis2.description.AxisMessage;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.dispatchers.HTTPLocationBasedDispatcher;
import org.apache.axis2.dispatchers.RequestURIBasedDispatcher;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.util.Utils;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSequence;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Class to identify a service and an operation for a REST20 request
 * 
 */
public class PGRestDispatcher extends HTTPLocationBasedDispatcher {

	private final static PGLoggingResources LOG_RES = new PGLoggingResources(
			PGService.class,
			PGLoggingResources.LoggingFacility.CORE_RUNTIME);

	private static WmJournalLogger logger = LOG_RES.logger();

	@Override
	public InvocationResponse invoke(MessageContext msgctx) throws AxisFault {
		if (logger.isTraceEnabled()) {
			logger.trace("0050.0653");
		}
		// The inherited invoke resolves the message through the findService and findOperation
		// overrides below.
		super.invoke(msgctx);

		if (msgctx.getAxisService() != null
				&& msgctx.getAxisOperation() != null) {
			// this is a compliant request
			if (logger.isDebugEnabled()) {
				logger.debug(
						"0050.0654",
						new Object[] {
								VersioningUtils.getServiceNameWithVersion(msgctx
										.getAxisService()),
								msgctx.getAxisOperation().getName() });
			}
			// Service and operation are both resolved, so ABORT stops further handlers from
			// dispatching this message. Otherwise CONTINUE lets the handlers after this one try.
			return InvocationResponse.ABORT;
		} else {
			//just continue
			return InvocationResponse.CONTINUE;
		}
	}
	
	/**
	 * Find a matching Service from MessageContext. By default we try version Based Dispatcher first then short name based.
	 * @return AxisService that matches
	 */
	 public AxisService findService(MessageContext messageContext) throws AxisFault {
	        AxisService serviceFound = null;
	        // The versioned URL is tried first so that a request naming a version binds to that
	        // version. Plain name matching is only the fallback.
	        PGVersionURLBasedDispatcher versionBasedDispatcher = new PGVersionURLBasedDispatcher();
	        serviceFound = versionBasedDispatcher.findService(messageContext);
	        
	        if (serviceFound == null) {
		        //find the service using the request URL
		        RequestURIBasedDispatcher requestDispatcher = new RequestURIBasedDispatcher();
		        serviceFound = requestDispatcher.findService(messageContext);
	        }

	        return serviceFound;

	    }

	// Finding operation for the REST Model
	@Override
	public AxisOperation findOperation(AxisService service,
			MessageContext messageContext) throws AxisFault {
		AxisService axisService = messageContext.getAxisService();
		AxisOperation operationToReturn = null;

		if (axisService != null && messageContext.getTo() != null) {

			String uri = messageContext.getTo().getAddress();
			if (logger.isDebugEnabled()) {
				logger.debug(
						"0050.0655",
						new Object[] {
								VersioningUtils
										.getServiceNameWithVersion(axisService),
								uri });
			}

			Object rest20ParamValue = axisService
					.getParameterValue("pg:isREST20");
			if (rest20ParamValue != null) {
				// The parameter must hold a Boolean. Only an explicit false goes to the non-REST20
				// location dispatcher; a missing parameter is handled as REST20.
				boolean isREST20 = (Boolean) rest20ParamValue;
				if (!isREST20) {
					PGHTTPLocationBasedDispatcher locationDispatcher = new PGHTTPLocationBasedDispatcher();
					return locationDispatcher.findOperation(axisService,
							messageContext);
				}
			}
			String vs_display_name = (String) axisService
					.getParameterValue("pg.vs.displayName");
			
			// See if the versioning information is included
			if (VersioningUtils.isVersioningInfoIncludedAtRuntime(messageContext)) {
				String versionInfo = (String) axisService
						.getParameterValue("pg.vs.displayVersion");
					// For example, display name "svc" and version "v1" give "svc/v1", so
					// parseRequestURL strips both segments.
					vs_display_name = vs_display_name + "/" + versionInfo;
			}
			String httpLocation;

			//remove the display name from the httpLocation
			httpLocation = parseRequestURL(uri, vs_display_name,
					false);
			
			/*
			 * check for pg.soapservice parameter. If the service was configured as soap service 
			 * then we need to extract operation from the elements following the service name.
			 * Operation can be extracted by getOperationName method present in Utils class.
			 * */
			
			String isSOAP = (String) axisService.getParameterValue("pg.soapservice");
			// In the SOAP branch the operation comes from the address segment after the display
			// name. When no name can be taken from it, the lookup falls through to the default
			// dispatcher below.
			if (isSOAP != null) {
				EndpointReference toEPR = messageContext.getTo();
				if (toEPR != null) {
					String filePart = toEPR.getAddress();
					String operation = Utils.getOperationName(filePart, vs_display_name);
					if (operation != null) {
						QName operationName = new QName(operation);
						operationToReturn = service.getOperation(operationName);
						return operationToReturn;
					} 
				} 
			}		
			else if (httpLocation != null) {
				AxisEndpoint axisEndpoint = (AxisEndpoint) messageContext
						.getProperty("endpoint");

				if (axisEndpoint != null) {
					Map httpLocationTable = (Map) axisEndpoint.getBinding()
							.getProperty(
									"HTTPLocationTable");
					if (httpLocationTable != null) {
						// Obtain the operation to this RESTAddress
						operationToReturn = getOperationFromHTTPLocation(
								messageContext, httpLocation,
								httpLocationTable);
					}
				} else {
					logger.info("0050.0656",
							new Object[] { vs_display_name });
				}
			} else { // cannot find the operation
				logger.info("0050.0657",
						new Object[] { vs_display_name });
			}
		} else { 
			// System exception identifying the service or message
			logger.info("0050.0658");
		}

		// An operation was found: drop the input schema where it is not needed
		if (operationToReturn != null) {
			// getOperationFromHTTPLocation sets this property whenever it returns an operation.
			// The SOAP branch returns early, so an unset property is never unboxed here.
			boolean isExactMatch =  (Boolean) messageContext.getProperty("pg:exactOperationFound");
			AxisMessage message = operationToReturn.getMessage("In"); // To remove schemas is "In" only needed
			if (message!= null) {
				removeSchema(messageContext, message, isExactMatch);
			}
		} else {
			if (logger.isDebugEnabled()) {
				logger.info("0050.0659");
			}
			// Nothing matched, so the inherited HTTP-location lookup gets the final attempt.
			operationToReturn = super.findOperation(axisService, messageContext);
		}

		return operationToReturn;
	}

	/**
	 * Removes at most one schema: the first one that declares the message's element. It is removed
	 * when the match was partial, when the address carries a query, or when the element's sequence
	 * or all group has no items. In every other case the schema stays. The list is the service's
	 * own, so removals from it are made one at a time.
	 */
	private synchronized void removeSchema(MessageContext messageContext,
			AxisMessage message, boolean isExactMatch) {
		AxisService service = messageContext.getAxisService();
		ArrayList<XmlSchema> schemas = service.getSchema();
		/*
		 * Go through each schema and check whether the element of the given message
		 * exists in it. The schema holding that element is removed when it is not needed.
		 */
		if (schemas != null) {
			Iterator<XmlSchema> iterator = schemas.iterator();
			while (iterator.hasNext()) {
				XmlSchema xmlSchema = iterator.next();
				XmlSchemaElement elementByName = xmlSchema
						.getElementByName(message.getElementQName());
				if (elementByName != null) {
					if (logger.isDebugEnabled()) {
						logger.info(
								"0050.0660", new Object[] { message.getName()});
					}
					// The partial match case we are removing the schema
					// which we are finding now itself
					if (!isExactMatch) {
						iterator.remove();
						return;
					}

					// A request carrying a query part does not use this schema
					String uri = messageContext.getTo().getAddress();
					// getTo is non-null here, because an operation is only returned when the
					// address was present.
					if (uri.indexOf("?") != -1) {
						iterator.remove();
						return;
					}

					// checking whether the query parameters exist in
					// this schema
					XmlSchemaType schemaType = elementByName.getSchemaType();
					if (schemaType instanceof XmlSchemaComplexType) {
						XmlSchemaComplexType complexType = (XmlSchemaComplexType)schemaType;
						XmlSchemaParticle particle = complexType.getParticle();
						if (particle instanceof XmlSchemaSequence
								|| particle instanceof XmlSchemaAll) {
							XmlSchemaGroupBase xmlSchemaGroupBase = (XmlSchemaGroupBase) particle;
							Iterator grpIter = xmlSchemaGroupBase.getItems().getIterator();
							// If the schema obj doesn't have any components
							if (!grpIter.hasNext()) {
								iterator.remove();
								return;
							}
						}
					}
				}
			}
			return;
		}

	}

	/**
	 * Obtain the operation from the given HTTP location Also check whether such
	 * a HTTP location exist. If it does obtain the high level operation from it
	 * 
	 * @param messageContext
	 *            MessageContext from where the service can be obtained
	 * @param requestPath
	 *            HTTP Location to be used for the Operation Resolving
	 * @param httpLocationTable
	 *            The HTTP location Table
	 * @return AxisOperation with the required HTTP location
	 * @throws AxisFault
	 */
	private AxisOperation getOperationFromHTTPLocation(
			MessageContext messageContext, String requestPath,
			Map httpLocationTable) throws AxisFault {
		if (logger.isTraceEnabled()) {
			logger.trace(
					"0050.0661", new Object[] { requestPath });
		}

		AxisOperation operationToReturn = null;
		AxisService axisService = messageContext.getAxisService();
		Parameter parameter = axisService
				.getParameter("pg:restTrieRootNode");
		if (parameter != null) {
			
			if (logger.isTraceEnabled()) {
				logger.trace("0050.0662",
						new Object[] { requestPath });
			}
			// The parameter value must be the root Node of the operation trie built for this
			// service.
			Node trieRootNode = (Node) parameter.getValue();
			
			//Construct the OperationFinder
			PGOperationFinder pgOperationFinder = new PGOperationFinder();
			
			//Read the OperationFinder result for operating on it
			OperationFinderResult finderResult = pgOperationFinder.findOperation(requestPath, trieRootNode);
			
			//This could be the case when no operation could be found for the reuestPath
			if ( finderResult.getMatchedHTTPLocation().isEmpty() && 
					finderResult.isRootNodeMatch() == false) {
				throwResourceNotFound(messageContext, requestPath);
			} else {

				if (logger.isDebugEnabled()) {
					logger.debug("0050.0663",
							new Object[] { finderResult.getMatchedHTTPLocation() });
				}
				
				//Get the HTTP method of the request
				String reqMethod = (String) messageContext
						.getProperty("HTTP_METHOD_OBJECT");				
	
				// Get the Operation Corresponding to the matched HTTP Location
				operationToReturn = (AxisOperation) httpLocationTable
						.get(reqMethod + finderResult.getMatchedHTTPLocation());
				
				// Ok everything failed. There is no operation possible for what we have 
				if (operationToReturn == null) {
					// This call always throws. The lines below therefore run only with a non-null
					// operation.
					throwAppropriateAxisFault(messageContext, reqMethod,
							httpLocationTable, finderResult.getMatchedHTTPLocation());				
				}
			
				//The prefix could match, but there were some remaining parts unmatched
				if (!finderResult.remainingUnmatched.isEmpty() && finderResult.isRootNodeMatch() == false) {
					if (logger.isDebugEnabled()) {
						logger.debug(
							"0050.0665", new Object[] {
									finderResult.getMatchedHTTPLocation(),
									finderResult.remainingUnmatched });
					}
					messageContext.setProperty("pg:exactOperationFound",
									false);

				} else {
					if (logger.isDebugEnabled()) {
						logger.debug(
								"0050.0664");
					}					

					messageContext.setProperty("pg:exactOperationFound",
									true);
				}
			
			}			
		} else {
			logger.info(
					"0050.0666", new Object[] { 
							VersioningUtils.getServiceNameWithVersion(axisService) });
		}
		return operationToReturn;

	}

	private void throwResourceNotFound(MessageContext messageContext,
			String matchedHTTPLocation) throws AxisFault {
		//Resetting the status code
		messageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 404);
		throw new AxisFault(LOG_RES.newMessage("0050.0670", new Object[] { matchedHTTPLocation }).getMessage());

	}

	private void throwAppropriateAxisFault(MessageContext messageContext,
			String reqMethod, Map httpLocationTable, String matchedHTTPLocation)
			throws AxisFault {
		// Incase the HTTP location was found to be matching a HTTP prefix
		// Check whether there is an operation for the HTTP resource with
		// different method.
		// Yes find that and throw it as 405 errors
		// No throw 404 errors
		List<String> supportedMethods = new ArrayList<String> ();
		List<String> restMethods = PGMediatorUtility.getRESTMethods();
		for (String method : restMethods) {
			// Collects every method that has an entry for the same location. If any exist, the
			// reply is 405 with an Allow header; if none, it is 404.
			if (httpLocationTable.get(method + matchedHTTPLocation) != null) {
				//This is supported method
				supportedMethods.add(method);
			}
		}
		String msg = null;
		if (supportedMethods.isEmpty()) {
			messageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 404);
			msg = LOG_RES.newMessage("0050.0670", new Object[] { matchedHTTPLocation }).getMessage();
		} else {
			//Basically throw 405
			//Resetting the status code
			messageContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 405);
			Map httpHdrs = (Map) messageContext.getProperty(MessageContext.TRANSPORT_HEADERS);
			if (httpHdrs == null) {
				// When the message carries no transport headers yet, a new map is attached so the
				// Allow header has somewhere to go.
				httpHdrs = new HashMap();
				messageContext.setProperty(MessageContext.TRANSPORT_HEADERS, httpHdrs);
			}
			// The header value is the list of methods itself, not a joined string.
			httpHdrs.put("Allow", supportedMethods);
			
			msg = LOG_RES.newMessage("0050.0245", new Object[] { reqMethod, matchedHTTPLocation, supportedMethods }).getMessage();
		}
		throw new AxisFault(msg);			
	}

	

	/**
	 * Cuts the service path off a request address. For example, path "/ws/svc/orders/7?x=1" with
	 * serviceName "svc" gives "orders/7", or "/orders/7" when isOldREST is true. The first
	 * occurrence of "/" + serviceName is used, even inside a longer segment. When the name is
	 * missing, or fewer than two characters follow it, the result is "/".
	 */
	public static String parseRequestURL(String path, String serviceName,
			boolean isOldREST) {
		// if request url has any query parameters
		// the query segment should stripped off
		serviceName = "/" + serviceName;
		int index = path.indexOf(serviceName);
		String httpLocation = null;
		if (-1 != index) {
			int serviceStart = index + serviceName.length();
			// if subservice is available
			if (path.length() > serviceStart + 1) {
				httpLocation = path.substring(serviceStart);
			}
		}

		if (httpLocation != null) {
			index = httpLocation.indexOf("/");
			if (-1 != index) {
				if (!isOldREST) {
					httpLocation = httpLocation.substring(index + 1);
				} else {
					httpLocation = httpLocation.substring(index);
				}
			}
			// strip the query segment
			int queryIndex = httpLocation.indexOf("?");
			if (queryIndex != -1) {
				httpLocation = httpLocation.substring(0, queryIndex);
			}
		} else {
			httpLocation = "/";
		}
		return httpLocation;
	}


}

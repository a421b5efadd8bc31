/*
 * Resolves a REST request path to the SOAP operations registered for it. getMatchingOperations
 * removes the service display name from the To address, appending the version first when the
 * request carried one, to get the request path. It then passes that path and the service's HTTP
 * location table to getOperationFromHTTPLocation. That method walks the service's resource trie to
 * the matched location, looks up the table by lower-cased HTTP method plus location, and records
 * the path parameters on the context. A miss ends in a 404 or 405 fault from the interface
 * helpers.
 */
package com.zallador.pg.axis2.soap2rest;

import com.zallador.pg.common.CommonUtils;
import com.zallador.pg.dispatch.ResourceFinderMatch;
import com.zallador.pg.dispatch.RestResourceFinder;
import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.EncodingUtils;
import com.zallador.pg.utils.VersioningUtils;

import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;

public class PathBasedOperationFinder implements IOperationFinder {

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(PathBasedOperationFinder.class,
			ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

	private static PGLogger logger = LOG_RES.logger();

	@Override
	public List<AxisOperation> getMatchingOperations(AxisService axisService, MessageContext messageContext)
			throws AxisFault {
		// The method returns null, not an empty list, when the service or To address is missing or
		// the service has no location table.
		if (axisService != null && messageContext.getTo() != null) {
			String uri = messageContext.getTo().getAddress();

			if (logger.isDebugEnabled()) {
				logger.debug("Finding Operation for service " + VersioningUtils.getServiceNameWithVersion(axisService)
						+ "routing to " + uri);
			}

			String vs_display_name = (String) axisService.getParameterValue("pg.vs.displayName");
			/**
			 * If version is included in the request URL then add both vs_display_name and
			 * versionInfo, otherwise use vs_display_name.
			 */

			if (VersioningUtils.isVersioningInfoIncludedAtRuntime(messageContext)) {
				String versionInfo = (String) axisService.getParameterValue("pg.vs.displayVersion");
				// For example, display name "orders" and version "v2" give "orders/v2", which is
				// then encoded before it is removed from the URI.
				vs_display_name += "/" + versionInfo;
			}
			vs_display_name = EncodingUtils.encodeFragment(vs_display_name);

			/**
			 * Find the request HTTP Location from TO Address by removing query if any.
			 */
			String httpLocation = CommonUtils.parseRequestURL(uri, vs_display_name, false);

			Map httpLocationTable = (Map) axisService.getParameterValue("HTTPLocationTable");
			if (httpLocationTable != null) {
				return getOperationFromHTTPLocation(messageContext, httpLocation, httpLocationTable);
			}

		} else
			logger.debugString("Not finding operation as AxisService is null or TO address is null");
		return null;
	}

	private List<AxisOperation> getOperationFromHTTPLocation(MessageContext messageContext, String requestPath,
			Map httpLocationTable) throws AxisFault {

		logger.traceString(() -> "Trying to find the operation for request path " + requestPath);

		// This flag is set as soon as a location table exists, before any match is known, and it
		// stays set even when a fault follows.
		messageContext.setProperty("pg:convertToSoap", "true");
		List<AxisOperation> operationsToReturn = null;
		AxisService axisService = messageContext.getAxisService();
		Parameter parameter = axisService.getParameter("pg:restTrieRootNode");
		if (parameter != null) {
			logger.traceString(() -> "Found trie root node from message context for service " + requestPath);
			Node trieRootNode = (Node) parameter.getValue();
			ResourceFinderMatch finderResult = RestResourceFinder.findResource(requestPath, trieRootNode);
			String matchedHTTPLocation = finderResult.getMatchedHTTPLocation();
			// An empty matched location counts as a hit only when the trie reports a root match;
			// otherwise the helper throws a 404 that names the full request path.
			if (matchedHTTPLocation.isEmpty() && !finderResult.isRootNodeMatch()) {
				throwResourceNotFound(messageContext, requestPath, LOG_RES);
			} else {
				if (logger.isDebugEnabled()) {
					logger.debugString(
							"API-Gateway found a matching tree node for your request. HTTP location of the node: "
									+ matchedHTTPLocation);
				}

				// Now we need to find the operation based on HTTP location of the extracted
				// node and HTTP method in the request
				String reqMethod = (String) messageContext.getProperty("HTTP_METHOD_OBJECT");
				// The HTTP method property must be present on the context; the lookup key is, for
				// example, "post" followed by the matched location.
				operationsToReturn = (List<AxisOperation>) httpLocationTable
						.get(reqMethod.toLowerCase() + matchedHTTPLocation);

				// The helper always throws, so path parameters are recorded only when operations
				// were found.
				if (operationsToReturn == null)
					throwAppropriateAxisFault(messageContext, reqMethod, httpLocationTable, matchedHTTPLocation,
							LOG_RES);
				messageContext.setProperty("pg.requests.pathParams", finderResult.getPathParameters());

			}
		} else {
			// A service without a trie leaves the result null instead of raising a fault.
			logger.debugString("Root trie node not found in the message context. Trie root node:"
					+ VersioningUtils.getServiceNameWithVersion(axisService));
		}

		return operationsToReturn;
	}

}

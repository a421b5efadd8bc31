package com.zallador.pg.config;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class VersioningUtils {

	/**
	 * Example: "//a/b//" becomes "a/b". Null stays null.
	 */
	public static String removeLeadingAndTrailingSlash(String url) {
		String urlWithoutLeadingSlashes = removeLeadingSlash(url);
		return removeTrailingSlash(urlWithoutLeadingSlashes);
	}

	/**
	 * Recursively removes all leading slashes.
	 * 
	 * @param path Path with possibly more than one leading slashes.
	 * @return Path without any leading slashes.
	 */
	public static String removeLeadingSlash(String path) {
		if (path != null && path.startsWith("/")) {
			// One slash is removed per recursive call, so the recursion depth equals the number of
			// leading slashes.
			path = path.substring(1);
			// trim all leading slashes.
			path = removeLeadingSlash(path);
		}
		return path;
	}

	/**
	 * Recursively removes all trailing slashes.
	 * 
	 * @param path Path with possibly more than one trailing slashes.
	 * @return Path without any trailing slashes.
	 */
	public static String removeTrailingSlash(String path) {
		if (path != null && path.endsWith("/")) {
			// One slash is removed per call. Example: "a//" becomes "a/", then "a".
			path = path.substring(0, path.length() - 1);
			// trim all trailing slashes.
			path = removeTrailingSlash(path);
		}
		return path;
	}

	/**
	 * Determines if a request is a versioning request or not.
	 * 
	 * @param msgContext - Contains information pertaining to a request.
	 * @return boolean - true if a request is a versioning request.
	 */
	public static boolean isVersioningInfoIncludedAtRuntime(MessageContext msgContext) {
		boolean isVersionIncluded = false;

		// A missing property means false. A non-Boolean value throws ClassCastException.
		if (msgContext.getProperty("pg.isVersionIncluded") != null) {
			isVersionIncluded = ((Boolean) msgContext.getProperty("pg.isVersionIncluded")).booleanValue();
		}

		return isVersionIncluded;
	}

	/**
	 * Gets the service name as it should be displayed to human readers of logs and
	 * other runtime output.
	 * 
	 * @param axisService - the deployed axis service
	 * @return Service Name With Version if provided: displayName(version), otherwise
	 *         return name
	 */
	public static String getServiceNameWithVersion(AxisService axisService) {
		// Returns the literal string "null", which is meant for log output.
		if (axisService == null) {
			return "null";
		} else {
			StringBuilder returnString = new StringBuilder();
			String serviceDisplayName = getServiceName(axisService);
			String serviceDisplayVersion = getServiceVersion(axisService);

			returnString.append(serviceDisplayName);
			// Example: display name "Orders" with version "2" gives "Orders(2)"; without a version
			// it gives "Orders".
			if (serviceDisplayVersion != null) {
				returnString.append("(").append(serviceDisplayVersion).append(")");
			}
			return returnString.toString();
		}
	}

	public static String getServiceNameWithVersion(org.apache.synapse.MessageContext synCtx) {
		if (synCtx instanceof Axis2MessageContext) {
			MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			return getServiceNameWithVersion(mc.getAxisService());
		} else {
			// Any context that is not an Axis2MessageContext is assumed to be a
			// RestMessageContext. Other types throw ClassCastException.
			RestMessageContext rc = (RestMessageContext) synCtx;
			return getServiceNameWithVersion(rc.getService());
		}
	}

	public static String getServiceNameWithVersion(DeployedVsInfo info) {
		// Unlike the other overloads, no version suffix is appended here.
		return info.getServiceName();
	}

	public static String getServiceNameWithVersion(Service pgService) {
		if (pgService == null) {
			return "null";
		} else {
			StringBuilder returnString = new StringBuilder();
			returnString.append(pgService.getDisplayName());
			if (pgService.getDisplayVersion() != null) {
				returnString.append("(").append(pgService.getDisplayVersion()).append(")");
			}
			return returnString.toString();
		}
	}

	public static String getServiceVersion(AxisService axisService) {
		if (axisService == null) {
			return "null";
		} else {
			// Null when pg.vs.displayVersion is absent. The string "null" is returned only for a
			// null service.
			String serviceDisplayVersion = (((String) axisService.getParameterValue("pg.vs.displayVersion")) != null)
					? ((String) axisService.getParameterValue("pg.vs.displayVersion"))
					: null;
			return serviceDisplayVersion;
		}
	}

	public static String getServiceName(AxisService axisService) {
		if (axisService == null) {
			return "null";
		} else {
			// Falls back to the Axis service name when pg.vs.displayName is absent.
			String serviceDisplayName = (((String) axisService.getParameterValue("pg.vs.displayName")) != null)
					? ((String) axisService.getParameterValue("pg.vs.displayName"))
					: axisService.getName();
			return serviceDisplayName;
		}
	}

}

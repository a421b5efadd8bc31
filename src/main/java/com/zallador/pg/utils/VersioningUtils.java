/*
 * Builds service display names, with the version in parentheses, from Axis2 service parameters.
 * Slash trimming, runtime versioning checks and the remaining name lookups are delegated to
 * RuntimeHttpUtils. A Synapse context backed by Axis2 takes its name from its AxisService, and any
 * other context is handed to RuntimeHttpUtils.
 */
package com.zallador.pg.utils;

import com.zallador.pg.service.Service;

import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.synapse.core.axis2.Axis2MessageContext;

public class VersioningUtils {

	public static String removeLeadingAndTrailingSlash(String url) {
		return RuntimeHttpUtils.removeLeadingAndTrailingSlash(url);
	}

	public static String removeLeadingSlash(String path) {
		return RuntimeHttpUtils.removeLeadingSlash(path);
	}
	
	public static String removeTrailingSlash(String path) {
		return RuntimeHttpUtils.removeTrailingSlash(path);
	}

	public static boolean isVersioningInfoIncludedAtRuntime(MessageContext msgContext) {
		return RuntimeHttpUtils.isVersioningInfoIncludedAtRuntime(msgContext);
	}

	/**
	 * The name is pg.vs.displayName, or the service name when that parameter is unset. The version
	 * is appended only when pg.vs.displayVersion is set, as in "Orders(2.0)". A null service gives
	 * the literal "null".
	 */
	public static String getServiceNameWithVersion(AxisService axisService) {
		if (axisService == null)
			return "null";

		StringBuilder returnString = new StringBuilder();

		String serviceDisplayName = getServiceName(axisService);
		String serviceDisplayVersion = getServiceVersion(axisService);

		returnString.append(serviceDisplayName);
		if (serviceDisplayVersion != null) {
			returnString.append("(").append(serviceDisplayVersion).append(")");
		}

		return returnString.toString();
	}

	public static String getServiceNameWithVersion(org.apache.synapse.MessageContext synCtx) {
		if (synCtx instanceof Axis2MessageContext) {
			MessageContext mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			return getServiceNameWithVersion(mc.getAxisService());
		}

		return RuntimeHttpUtils.getServiceNameWithVersion(synCtx);
	}

	public static String getServiceNameWithVersion(Service pgService) {
		return RuntimeHttpUtils.getServiceNameWithVersion(pgService);
	}

	public static String getServiceVersion(AxisService axisService) {
		if (axisService == null)
			return "null";

		// An unset parameter gives null, which makes getServiceNameWithVersion leave out the
		// parentheses.
		return (String) axisService.getParameterValue("pg.vs.displayVersion");
	}

	public static String getServiceName(AxisService axisService) {
		if (axisService == null)
			return "null";

		String parameterValue = (String) axisService.getParameterValue("pg.vs.displayName");
		if (parameterValue != null)
			return parameterValue;
		return axisService.getName();
	}
}

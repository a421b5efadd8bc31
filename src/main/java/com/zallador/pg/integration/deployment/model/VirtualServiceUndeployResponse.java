/*
 * Holds the outcome of a virtual-service undeploy: the service key, name and target, the binding
 * endpoints, and a status code and message. Scalar fields are read and set directly. The endpoint
 * list is kept private to this object, because the getter and setter copy it and
 * addBindingEndPoint appends one entry at a time. inspect() lists every field, one endpoint per
 * line.
 */
package com.zallador.pg.integration.deployment.model;

import java.util.ArrayList;
import java.util.List;

public class VirtualServiceUndeployResponse {
	protected String key;
	protected String name;
	protected String targetName;
	protected List<String> bindingEndPoints = new ArrayList<String>();
	protected String statusCode;
	protected String statusMessage;

	public String getKey() {
		return key;
	}

	public void setKey(String inKey) {
		key = inKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String inName) {
		name = inName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String inName) {
		targetName = inName;
	}

	/**
	 * Gets a copy of the binding end points.
	 */
	public List<String> getBindingEndPoints() {
		// Builds a fresh list on each call, so changes the caller makes to the result never reach
		// this object; a null field yields an empty list.
		List<String> returnList = new ArrayList<String>();
		if (bindingEndPoints != null) {
			returnList.addAll(bindingEndPoints);
		}
		return returnList;
	}

	public void addBindingEndPoint(String inEndpoint) {
		// Recreates the list if it is null, so adding works even after the field has been cleared
		// directly.
		if (bindingEndPoints == null) {
			bindingEndPoints = new ArrayList<String>();
		}
		bindingEndPoints.add(inEndpoint);
	}

	public void setBindingEndPoints(List<String> inList) {
		// Copies into a new list rather than keeping the caller's, so later edits to inList are
		// not seen here; null or empty input leaves an empty list.
		bindingEndPoints = new ArrayList<String>();
		if (inList != null && inList.size() > 0) {
			bindingEndPoints.addAll(inList);
		}
	}


	public String getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(String inCode) {
		statusCode = inCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String inMessage) {
		statusMessage = inMessage;
	}

	//---------------------------------------------------------------------
	// identity methods
	//---------------------------------------------------------------------
	
	private static final String NL = System.getProperty("line.separator");
	
	public String inspect() {
		final StringBuilder buff = new StringBuilder("VirtualServiceUndeployResponse:");
		buff.append(NL).append("...serviceKey(").append(key).append(")");
		buff.append(NL).append("...serviceName(").append(name).append(")");
		buff.append(NL).append("...targetName(").append(targetName).append(")");
		buff.append(NL).append("...endpoints:");
		for (final String nextPoint : bindingEndPoints) {
			buff.append(NL).append("......").append(nextPoint);
		}
		buff.append(NL).append("...statusCode(").append(statusCode).append(")");
		buff.append(NL).append("...statusMsg(").append(statusMessage).append(")");
		return buff.toString();
	}
}

/*
 * Carries the key, name, target name and deploy time needed to undeploy a virtual service, through
 * plain getters and setters that store any value, null included, exactly as given. inspect() turns
 * all four fields into one multi-line text dump.
 */
package com.zallador.pg.integration.deployment.model;

import javax.xml.datatype.XMLGregorianCalendar;

public class VirtualServiceUndeployInput {
	protected String key;
	protected String name;
	protected String targetName;
	protected XMLGregorianCalendar deployed;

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

	public XMLGregorianCalendar getDeployDate() {
		return deployed;
	}

	public void setDeployDate(XMLGregorianCalendar inCal) {
		deployed = inCal;
	}

	//---------------------------------------------------------------------
	// identity methods
	//---------------------------------------------------------------------
	
	private static final String NL = System.getProperty("line.separator");
	
	/**
	 * Each field goes on its own line after the platform line separator, and a null field prints
	 * as the text "null" because StringBuilder.append writes that for null references.
	 */
	public String inspect() {
		final StringBuilder buff = new StringBuilder("VirtualServiceUndeployInput:");
		buff.append(NL).append("...serviceKey(").append(key).append(")");
		buff.append(NL).append("...serviceName(").append(name).append(")");
		buff.append(NL).append("...targetName(").append(targetName).append(")");
		buff.append(NL).append("...deployDate(").append(deployed).append(")");
		return buff.toString();
	}
}

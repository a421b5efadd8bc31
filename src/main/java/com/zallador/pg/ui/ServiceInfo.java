/*
 * A mutable holder with no logic of its own: setters store values as given and getters return them
 * unchanged, so every field stays null (or false for restStackUsed) until set.
 */
package com.zallador.pg.ui;

import com.zallador.pg.service.type.ServiceType;

/**
 * What the administration pages show of one deployed virtual service: its names, type, version,
 * URL, description, consumers and operations, whether it runs on the REST stack, and the WSDL URL
 * of a SOAP service.
 */
public class ServiceInfo {

	private String name;
	private String displayName;
	/**
	 * Null until set; nothing here ties it to restStackUsed or wsdlUrl, so those are kept
	 * consistent by whoever fills the object.
	 */
	private ServiceType type;
	private String version;
	private String url;
	private String description;
	private String[] consumers;
	private String[] operations;
	/**
	 * False by default until setRestStackUsed is called.
	 */
	private boolean restStackUsed;
	/**
	 * Set independently of type; nothing here clears it for a service that is not SOAP.
	 */
	private String wsdlUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public ServiceType getType() {
		return type;
	}

	public void setType(ServiceType type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getConsumers() {
		return consumers;
	}

	/**
	 * Keeps the caller's array itself, not a copy, so later edits to that array change what
	 * getConsumers returns.
	 */
	public void setConsumers(String[] consumers) {
		this.consumers = consumers;
	}

	public String[] getOperations() {
		return operations;
	}

	/**
	 * Stores the array reference as given, so the caller and this object share one array of
	 * operations.
	 */
	public void setOperations(String[] operations) {
		this.operations = operations;
	}

	public boolean isRestStackUsed() {
		return restStackUsed;
	}

	public void setRestStackUsed(boolean restStackUsed) {
		this.restStackUsed = restStackUsed;
	}

	public String getWsdlUrl() {
		return wsdlUrl;
	}

	public void setWsdlUrl(String wsdlUrl) {
		this.wsdlUrl = wsdlUrl;
	}
}

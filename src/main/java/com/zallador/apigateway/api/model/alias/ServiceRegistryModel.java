/*
 * Holds everything the gateway needs to reach one service registry as plain fields with getters
 * and setters: the registry kind, its endpoint, two timeouts, key and trust store aliases, basic
 * credentials, extra headers and one method-and-path pair for each registry call. It extends
 * Alias. Nothing in this class validates or combines the fields, so callers read and check each
 * one themselves.
 */
package com.zallador.apigateway.api.model.alias;

import java.util.HashMap;
import java.util.Map;

/**
 * A service registry alias: where the registry is, how to reach it and the calls that register,
 * deregister and discover services.
 */
public class ServiceRegistryModel extends Alias {

	/**
	 * Null until set, since this field has no default.
	 */
	private ServiceRegistryType serviceRegistryType;
	private String endpointURI;
	/**
	 * The timeouts are primitive ints, so an unset timeout reads as 0, not null; this class fixes
	 * no unit for them.
	 */
	private int connectionTimeout;
	private int readTimeout;
	/**
	 * These three hold names as strings only; nothing here checks that they refer to anything.
	 */
	private String keystoreAlias;
	private String keyAlias;
	private String trustStoreAlias;
	private String username;
	/**
	 * The password is kept as a plain String and its getter returns it as stored.
	 */
	private String password;
	/**
	 * Starts as an empty HashMap, so getCustomHeaders gives a map rather than null until
	 * setCustomHeaders replaces it, possibly with null. The getter returns this same map, so
	 * headers a caller adds to it change this model.
	 */
	private Map<String, String> customHeaders = new HashMap<>();
	private ServiceRegistryCommunication registrationInfo;
	private ServiceRegistryCommunication deRegistrationInfo;
	private ServiceRegistryCommunication discoveryInfo;

	public ServiceRegistryType getServiceRegistryType() {
		return serviceRegistryType;
	}

	public void setServiceRegistryType(ServiceRegistryType serviceRegistryType) {
		this.serviceRegistryType = serviceRegistryType;
	}

	public String getEndpointURI() {
		return endpointURI;
	}

	public void setEndpointURI(String endpointURI) {
		this.endpointURI = endpointURI;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public String getKeystoreAlias() {
		return keystoreAlias;
	}

	public void setKeystoreAlias(String keystoreAlias) {
		this.keystoreAlias = keystoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public void setKeyAlias(String keyAlias) {
		this.keyAlias = keyAlias;
	}

	public String getTrustStoreAlias() {
		return trustStoreAlias;
	}

	public void setTrustStoreAlias(String trustStoreAlias) {
		this.trustStoreAlias = trustStoreAlias;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Map<String, String> getCustomHeaders() {
		return customHeaders;
	}

	public void setCustomHeaders(Map<String, String> customHeaders) {
		this.customHeaders = customHeaders;
	}

	public ServiceRegistryCommunication getRegistrationInfo() {
		return registrationInfo;
	}

	public void setRegistrationInfo(ServiceRegistryCommunication registrationInfo) {
		this.registrationInfo = registrationInfo;
	}

	public ServiceRegistryCommunication getDeRegistrationInfo() {
		return deRegistrationInfo;
	}

	public void setDeRegistrationInfo(ServiceRegistryCommunication deRegistrationInfo) {
		this.deRegistrationInfo = deRegistrationInfo;
	}

	public ServiceRegistryCommunication getDiscoveryInfo() {
		return discoveryInfo;
	}

	public void setDiscoveryInfo(ServiceRegistryCommunication discoveryInfo) {
		this.discoveryInfo = discoveryInfo;
	}
}

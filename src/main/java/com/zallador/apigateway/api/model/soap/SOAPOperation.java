package com.zallador.apigateway.api.model.soap;

import com.zallador.apigateway.api.model.rest.Path;
import java.util.List;
import java.util.Map;

/**
 * An operation of a SOAP API, and the REST resource it is exposed as when REST invocation is
 * enabled.
 */
public class SOAPOperation {

	private String name;
	private String namespace;
	private List<String> tags;
	private boolean enabled;
	private boolean isRESTInvokeEnabled;
	private Path restEnabledPath;
	private List<String> headers;
	private Map<String, String> soapInputMessages;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean getIsRESTInvokeEnabled() {
		return isRESTInvokeEnabled;
	}

	public void setIsRESTInvokeEnabled(boolean isRESTInvokeEnabled) {
		this.isRESTInvokeEnabled = isRESTInvokeEnabled;
	}

	public Path getRestEnabledPath() {
		return restEnabledPath;
	}

	public void setRestEnabledPath(Path restEnabledPath) {
		this.restEnabledPath = restEnabledPath;
	}

	public List<String> getHeaders() {
		return headers;
	}

	public void setHeaders(List<String> headers) {
		this.headers = headers;
	}

	public Map<String, String> getSoapInputMessages() {
		return soapInputMessages;
	}

	public void setSoapInputMessages(Map<String, String> soapInputMessages) {
		this.soapInputMessages = soapInputMessages;
	}

	/**
	 * The SOAP input message of the operation for the SOAP version ("soap" or "soap12"); the
	 * "soap" one when there is none for the version.
	 */
	public String fetchSoapInputMessage(String soapVersion) {
		if (soapInputMessages == null) {
			return null;
		}
		String message = soapVersion == null ? null : soapInputMessages.get(soapVersion);
		return message != null ? message : soapInputMessages.get("soap");
	}
}

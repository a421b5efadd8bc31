package com.zallador.apigateway.api.model.soap;

import com.zallador.apigateway.api.model.API;
import java.util.Map;
import java.util.Set;

/**
 * The definition of a SOAP API: its WSDL, its operations and the WS-Policy of each operation
 * (or binding), by name.
 */
public class SOAPAPI extends API {

	private String wsdl;
	private Set<SOAPOperation> operationsInfo;
	private Map<String, String> operationPolicies;

	public String getWsdl() {
		return wsdl;
	}

	public void setWsdl(String wsdl) {
		this.wsdl = wsdl;
	}

	public Set<SOAPOperation> getOperationsInfo() {
		return operationsInfo;
	}

	public void setOperationsInfo(Set<SOAPOperation> operationsInfo) {
		this.operationsInfo = operationsInfo;
	}

	public Map<String, String> getOperationPolicies() {
		return operationPolicies;
	}

	public void setOperationPolicies(Map<String, String> operationPolicies) {
		this.operationPolicies = operationPolicies;
	}

	public SOAPOperation getOperationByName(String name) {
		if (operationsInfo != null && name != null) {
			for (SOAPOperation operation : operationsInfo) {
				if (name.equals(operation.getName())) {
					return operation;
				}
			}
		}
		return null;
	}

	/**
	 * An operation is visible when the API has it and it is enabled.
	 */
	public boolean isSoapOperationVisible(String name) {
		SOAPOperation operation = getOperationByName(name);
		return operation != null && operation.getEnabled();
	}
}

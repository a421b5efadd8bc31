package com.zallador.apigateway.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Layouts of the ports in the WSDL that the gateway serves for a SOAP API: one port per binding, or
 * one port for each transport of a binding.
 */
public enum WsdlMode {

	single, multiple;

	/**
	 * Returns the names of all layouts.
	 */
	public static List<String> getAllValues() {
		List<String> values = new ArrayList<>();
		for (WsdlMode mode : values()) {
			values.add(mode.name());
		}
		return values;
	}
}

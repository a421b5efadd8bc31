package com.zallador.apigateway.api.model.rest.openapi.component;

import com.zallador.apigateway.api.model.rest.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A callback of an operation: the requests the API makes back, per URL expression.
 */
public class Callback {

	private Map<String, Path> callbacksMap = new LinkedHashMap<>();
	private String $ref;

	public Map<String, Path> getCallbacksMap() {
		return callbacksMap;
	}

	public void setCallbacksMap(Map<String, Path> callbacksMap) {
		this.callbacksMap = callbacksMap;
	}

	public String get$ref() {
		return $ref;
	}

	public void set$ref(String $ref) {
		this.$ref = $ref;
	}
}

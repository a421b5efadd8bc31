package com.zallador.pg.scope;

import java.util.ArrayList;
import java.util.List;

/**
 * A resource path of an API scope and the HTTP methods the scope covers on it.
 */
public class ScopeInformation {

	private String resourcePath;

	private List<String> supportedOperations = new ArrayList<String>();

	public String getResourcePath() {
		return resourcePath;
	}

	public List<String> getSupportedOperations() {
		return supportedOperations;
	}
}

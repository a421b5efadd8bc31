/*
 * Holds a REST API's base path, servers, paths keyed by resource, OpenAPI 2 model definitions and
 * OpenAPI 3 components. Servers start as an empty list. Paths stay null until set, and definitions
 * stay null until set or until addDefinition creates a LinkedHashMap that keeps insertion order.
 */
package com.zallador.apigateway.api.model.rest;

import com.zallador.apigateway.api.model.API;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.Server;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The definition of a REST API: its resources, schema definitions (OpenAPI 2) and components
 * (OpenAPI 3).
 */
public class RestAPI extends API {

	private String basePath;
	private List<Server> servers = new ArrayList<>();
	private Map<String, Path> paths;
	private Map<String, Model> definitions;
	private Components components;

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public List<Server> getServers() {
		return servers;
	}

	public void setServers(List<Server> servers) {
		this.servers = servers;
	}

	public Map<String, Path> getPaths() {
		return paths;
	}

	public void setPaths(Map<String, Path> paths) {
		this.paths = paths;
	}

	/**
	 * The shown body only returns the field, but callers must still catch or declare the
	 * IOException this signature names.
	 */
	public Map<String, Model> getDefinitions() throws IOException {
		return definitions;
	}

	public void setDefinitions(Map<String, Model> definitions) {
		this.definitions = definitions;
	}

	public Components getComponents() {
		return components;
	}

	public void setComponents(Components components) {
		this.components = components;
	}

	/**
	 * Returns null both when no paths map is set and when the resource has no entry, so callers
	 * cannot tell the two apart.
	 */
	public Path getPath(String resource) {
		return paths == null ? null : paths.get(resource);
	}

	public Model getDefinition(String name) {
		return definitions == null ? null : definitions.get(name);
	}

	public void addDefinition(String name, Model model) {
		if (definitions == null) {
			definitions = new LinkedHashMap<>();
		}
		definitions.put(name, model);
	}
}

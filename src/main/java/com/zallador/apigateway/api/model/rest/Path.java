/*
 * Describes one resource of a REST API: an invoke path, tags, parameters its operations share, and
 * an optional Operation for each of get, put, post, delete, patch and head. fetchOperationMap
 * builds a new map of the operations present on every call, and getOperation looks a method up in
 * that map. filterParameters is the location filter that Operation also uses.
 */
package com.zallador.apigateway.api.model.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A resource of a REST API: its operations per HTTP method and the parameters they share.
 */
public class Path extends ScopableObject {

	private String invokePath;
	private List<String> tags;
	private List<Parameter> parameters;
	private Operation get;
	private Operation put;
	private Operation post;
	private Operation delete;
	private Operation patch;
	private Operation head;

	public String getInvokePath() {
		return invokePath;
	}

	public void setInvokePath(String invokePath) {
		this.invokePath = invokePath;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}

	public Operation getGet() {
		return get;
	}

	public void setGet(Operation get) {
		this.get = get;
	}

	public Operation getPut() {
		return put;
	}

	public void setPut(Operation put) {
		this.put = put;
	}

	public Operation getPost() {
		return post;
	}

	public void setPost(Operation post) {
		this.post = post;
	}

	public Operation getDelete() {
		return delete;
	}

	public void setDelete(Operation delete) {
		this.delete = delete;
	}

	public Operation getPatch() {
		return patch;
	}

	public void setPatch(Operation patch) {
		this.patch = patch;
	}

	public Operation getHead() {
		return head;
	}

	public void setHead(Operation head) {
		this.head = head;
	}

	/**
	 * The operation for the method, in any case (e.g. "get"); null when the resource has none.
	 */
	public Operation getOperation(String method) {
		// Lower-cases with the English locale, so the default locale cannot alter the result, as a
		// Turkish dotless i would. "GET" and "get" both find the get operation. A method with no
		// field here, such as "options", gives null.
		return method == null ? null : fetchOperationMap().get(method.toLowerCase(Locale.ENGLISH));
	}

	/**
	 * The operations this resource has, keyed by the lower-case method name.
	 */
	public Map<String, Operation> fetchOperationMap() {
		// A LinkedHashMap keeps the fixed order get, put, post, delete, patch, head, and absent
		// operations are skipped. For example, with only post and get set, the map iterates get
		// and then post.
		Map<String, Operation> operations = new LinkedHashMap<>();
		putIfPresent(operations, "get", get);
		putIfPresent(operations, "put", put);
		putIfPresent(operations, "post", post);
		putIfPresent(operations, "delete", delete);
		putIfPresent(operations, "patch", patch);
		putIfPresent(operations, "head", head);
		return operations;
	}

	/**
	 * The parameters of the resource given in the location; never null.
	 */
	public List<Parameter> getParameters(String in) {
		return filterParameters(parameters, in);
	}

	static List<Parameter> filterParameters(List<Parameter> parameters, String in) {
		if (parameters == null) {
			return Collections.emptyList();
		}
		List<Parameter> result = new ArrayList<>();
		for (Parameter parameter : parameters) {
			// Skips null entries and compares with exact, case-sensitive equality, so "Query" does
			// not match "query"; a null location returns an empty list.
			if (parameter != null && in != null && in.equals(parameter.getIn())) {
				result.add(parameter);
			}
		}
		return result;
	}

	private static void putIfPresent(Map<String, Operation> operations, String method, Operation operation) {
		if (operation != null) {
			operations.put(method, operation);
		}
	}
}

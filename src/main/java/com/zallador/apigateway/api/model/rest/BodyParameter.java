package com.zallador.apigateway.api.model.rest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The body of a request in the OpenAPI 2 form: a schema and an example per media type ("schema"
 * stands for an unnamed one).
 */
public class BodyParameter extends AbstractParameter {

	private Map<String, Model> schema;
	private Map<String, String> examples;

	public BodyParameter() {
		setIn("body");
	}

	public Map<String, Model> getSchema() {
		return schema;
	}

	public void setSchema(Map<String, Model> schema) {
		this.schema = schema;
	}

	public Map<String, String> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, String> examples) {
		this.examples = examples;
	}

	public void addSchema(String mediaType, Model model) {
		if (schema == null) {
			schema = new LinkedHashMap<>();
		}
		schema.put(mediaType, model);
	}

	public void addExample(String mediaType, String example) {
		if (examples == null) {
			examples = new LinkedHashMap<>();
		}
		examples.put(mediaType, example);
	}
}

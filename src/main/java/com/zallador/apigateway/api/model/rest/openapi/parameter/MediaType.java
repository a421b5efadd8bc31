/*
 * Holds one media type's schema with either a single example or named examples, each null until
 * set.
 */
package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.zallador.apigateway.api.model.rest.openapi.component.Example;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.util.Map;

/**
 * The schema and examples of one media type of a request or response body.
 */
public class MediaType {

	private Schema schema;
	private Object example;
	private Map<String, Example> examples;

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	public Map<String, Example> getExamples() {
		return examples;
	}

	public void setExamples(Map<String, Example> examples) {
		this.examples = examples;
	}

	/**
	 * Unlike setExample it returns this instance, so calls can be chained, e.g. new
	 * MediaType().example(value).
	 */
	public MediaType example(Object example) {
		this.example = example;
		return this;
	}
}

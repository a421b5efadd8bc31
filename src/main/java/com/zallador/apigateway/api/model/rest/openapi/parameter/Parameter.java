package com.zallador.apigateway.api.model.rest.openapi.parameter;

import com.zallador.apigateway.api.model.rest.AbstractParameter;
import com.zallador.apigateway.api.model.rest.maping.Xpath;
import com.zallador.apigateway.api.model.rest.openapi.Components;
import com.zallador.apigateway.api.model.rest.openapi.schema.Schema;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A parameter in the OpenAPI 3 form: a schema, the style its values are written in, and the XPath
 * it maps to when a SOAP operation is exposed as REST.
 */
public class Parameter extends AbstractParameter {

	private Schema schema;
	private StyleEnum style;
	private Boolean explode;
	private Boolean deprecated;
	private Object example;
	private Object extendedExample;
	private Xpath xpath;

	public Schema getSchema() {
		return schema;
	}

	public void setSchema(Schema schema) {
		this.schema = schema;
	}

	public StyleEnum getStyle() {
		return style;
	}

	public void setStyle(StyleEnum style) {
		this.style = style;
	}

	public Boolean getExplode() {
		return explode;
	}

	public void setExplode(Boolean explode) {
		this.explode = explode;
	}

	public Boolean getDeprecated() {
		return deprecated;
	}

	public void setDeprecated(Boolean deprecated) {
		this.deprecated = deprecated;
	}

	public Object getExample() {
		return example;
	}

	public void setExample(Object example) {
		this.example = example;
	}

	public Object getExtendedExample() {
		return extendedExample;
	}

	public void setExtendedExample(Object extendedExample) {
		this.extendedExample = extendedExample;
	}

	public Xpath getXpath() {
		return xpath;
	}

	public void setXpath(Xpath xpath) {
		this.xpath = xpath;
	}

	/**
	 * This parameter, or the component it points at ("#/components/parameters/Name"); null when the reference does not
	 * resolve.
	 */
	public Parameter resolveParameter(Components components) {
		String ref = get$ref();
		if (ref == null || ref.isEmpty()) {
			return this;
		}
		if (!ref.startsWith("#/components/parameters/") || components == null || components.getParameters() == null) {
			return null;
		}
		return components.getParameters().get(ref.substring("#/components/parameters/".length()));
	}

	/**
	 * The styles a parameter value can be written in.
	 */
	public enum StyleEnum {
		MATRIX, LABEL, FORM, SIMPLE, SPACEDELIMITED, PIPEDELIMITED, DEEPOBJECT;

		/**
		 * Splits a written value into its array items, e.g. "a,b" (simple or form) into [a, b],
		 * ".a.b" (label, exploded) into [a, b].
		 */
		public List<String> getValues(String value, Boolean explode) {
			if (value == null) {
				return new ArrayList<>();
			}
			boolean exploded = explode != null && explode.booleanValue();
			switch (this) {
			case LABEL:
				String label = value.startsWith(".") ? value.substring(1) : value;
				return split(label, exploded ? "\\." : ",");
			case MATRIX:
				String matrix = value.startsWith(";") ? value.substring(1) : value;
				List<String> values = new ArrayList<>();
				for (String part : split(matrix, exploded ? ";" : ",")) {
					int index = part.indexOf('=');
					values.add(exploded || values.isEmpty() ? part.substring(index + 1) : part);
				}
				return values;
			case SPACEDELIMITED:
				return split(value, " |%20");
			case PIPEDELIMITED:
				return split(value, "\\|");
			default:
				return split(value, ",");
			}
		}

		private static List<String> split(String value, String separator) {
			return new ArrayList<>(Arrays.asList(value.split(separator, -1)));
		}
	}
}

package com.zallador.apigateway.api.model.application;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import java.util.ArrayList;
import java.util.List;

/**
 * One identifier of an application: its type and values. Values may also be given by name, such as
 * the headers of an HTTP headers identifier.
 */
public class ApplicationIdentifier {

	private IdentifierType type;
	private List<String> values;
	private List<NamedValue> namedValues;

	public IdentifierType getType() {
		return type;
	}

	public void setType(IdentifierType type) {
		this.type = type;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public List<NamedValue> getNamedValues() {
		return namedValues;
	}

	public void setNamedValues(List<NamedValue> namedValues) {
		this.namedValues = namedValues;
	}

	/**
	 * Returns the plain values followed by the values of all named values.
	 */
	public List<String> getAllValues() {
		List<String> all = new ArrayList<>();
		if (values != null) {
			all.addAll(values);
		}
		if (namedValues != null) {
			for (NamedValue namedValue : namedValues) {
				if (namedValue.getValues() != null) {
					all.addAll(namedValue.getValues());
				}
			}
		}
		return all;
	}

	/**
	 * Values given under a name.
	 */
	public static class NamedValue {

		private String name;
		private List<String> values = new ArrayList<>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public List<String> getValues() {
			return values;
		}

		public void setValues(List<String> values) {
			this.values = values;
		}
	}
}

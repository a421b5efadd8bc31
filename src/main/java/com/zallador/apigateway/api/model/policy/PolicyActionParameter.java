/*
 * Describes one parameter of a policy action: a template key with a list of string values, nested
 * parameters of the same type, and extended properties. The clone method copies the value list and
 * the nested parameters, so a copy can be edited without changing the parameter it came from.
 */
package com.zallador.apigateway.api.model.policy;

import com.zallador.apigateway.api.model.ExtendedProperties;
import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a policy action: a template key with its values, or nested parameters.
 */
public class PolicyActionParameter implements Cloneable {

	private String templateKey;
	private List<String> values;
	private List<PolicyActionParameter> parameters;
	private List<ExtendedProperties> extendedProperties;

	public String getTemplateKey() {
		return templateKey;
	}

	public void setTemplateKey(String templateKey) {
		this.templateKey = templateKey;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public List<PolicyActionParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<PolicyActionParameter> parameters) {
		this.parameters = parameters;
	}

	public List<ExtendedProperties> getExtendedProperties() {
		return extendedProperties;
	}

	public void setExtendedProperties(List<ExtendedProperties> extendedProperties) {
		this.extendedProperties = extendedProperties;
	}

	/**
	 * Deep copy: the value list and the nested parameters are copied too.
	 */
	@Override
	public PolicyActionParameter clone() throws CloneNotSupportedException {
		// super.clone gives a shallow copy in which every field still refers to the source
		// object's objects. Only values and parameters are replaced below, so extendedProperties
		// stays one list shared by the source and the copy.
		PolicyActionParameter copy = (PolicyActionParameter) super.clone();
		if (values != null) {
			// The list is new, but the strings in it are the same objects; this is enough because
			// String is immutable.
			copy.values = new ArrayList<>(values);
		}
		if (parameters != null) {
			// A null parameters list stays null in the copy instead of becoming an empty list.
			copy.parameters = new ArrayList<>();
			for (PolicyActionParameter parameter : parameters) {
				// Each nested parameter is cloned recursively, so the copy goes down to any depth;
				// a null entry in the list throws NullPointerException here.
				copy.parameters.add(parameter.clone());
			}
		}
		return copy;
	}
}

/*
 * Groups attribute conditions under one filter type, API or HTTP method, and joins them with one
 * logical connector.
 */
package com.zallador.apigateway.api.model.policy.scope;

import java.util.List;

/**
 * A group of attribute conditions of one filter type.
 */
public class ScopeCondition {

	private ScopeConditionType filterType;
	private LogicalOperator logicalConnector;
	/**
	 * Each attribute names what it tests, the operator and the value to compare with; the list is
	 * stored as passed.
	 */
	private List<Attribute> attributes;

	public ScopeConditionType getFilterType() {
		return filterType;
	}

	public void setFilterType(ScopeConditionType filterType) {
		this.filterType = filterType;
	}

	public LogicalOperator getLogicalConnector() {
		return logicalConnector;
	}

	public void setLogicalConnector(LogicalOperator logicalConnector) {
		this.logicalConnector = logicalConnector;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(List<Attribute> attributes) {
		this.attributes = attributes;
	}
}

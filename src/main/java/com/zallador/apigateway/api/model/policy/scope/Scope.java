/*
 * Describes how a global policy picks its APIs: a list of service types, a logical connector, and
 * a list of scope conditions. It also holds the result of evaluating them. The result is a
 * separate field that the conditions do not update, so after the conditions change it stays stale
 * until setResult is called again.
 */
package com.zallador.apigateway.api.model.policy.scope;

import com.zallador.pg.service.type.ServiceType;
import java.util.List;

/**
 * The APIs a global policy selects: API types and conditions, with the result of the last
 * evaluation.
 */
public class Scope {

	private List<ServiceType> applicableAPITypes;
	/**
	 * This connector joins whole ScopeConditions; each ScopeCondition has its own connector for
	 * joining its attributes.
	 */
	private LogicalOperator logicalConnector;
	private List<ScopeCondition> scopeConditions;
	private ScopeResult result;

	public List<ServiceType> getApplicableAPITypes() {
		return applicableAPITypes;
	}

	public void setApplicableAPITypes(List<ServiceType> applicableAPITypes) {
		this.applicableAPITypes = applicableAPITypes;
	}

	public LogicalOperator getLogicalConnector() {
		return logicalConnector;
	}

	public void setLogicalConnector(LogicalOperator logicalConnector) {
		this.logicalConnector = logicalConnector;
	}

	public List<ScopeCondition> getScopeConditions() {
		return scopeConditions;
	}

	public void setScopeConditions(List<ScopeCondition> scopeConditions) {
		this.scopeConditions = scopeConditions;
	}

	public ScopeResult getResult() {
		return result;
	}

	public void setResult(ScopeResult result) {
		this.result = result;
	}
}

/*
 * Describes why one policy action cannot be enforced: the kind of violation, the template id and
 * action name involved, the allowed occurrence, a conflicting template id, and a list of missing
 * dependencies. Every field is independently settable and starts as null. Nothing in the class
 * ties the type to the fields that go with it.
 */
package com.zallador.apigateway.api.model.policy.exception;

import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;
import java.util.List;

/**
 * Why a policy action cannot be enforced on a resource.
 */
public class EnforcementValidationError {

	private ErrorType errorType;
	private String templateId;
	private String policyActionName;
	/**
	 * Read together with the OCCURRENCE type: this holds the single or multiple setting the
	 * template allows.
	 */
	private PolicyActionOccurrence allowedOccurrence;
	/**
	 * Read together with the MUTUALLY_EXCLUSIVE type: this is the template that cannot be enforced
	 * alongside templateId.
	 */
	private String conflictingTemplateId;
	/**
	 * Read together with the DEPENDENCY type: this lists what must also be enforced, and the list
	 * is stored as passed.
	 */
	private List<String> missingDependency;

	public ErrorType getErrorType() {
		return errorType;
	}

	public void setErrorType(ErrorType errorType) {
		this.errorType = errorType;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getPolicyActionName() {
		return policyActionName;
	}

	public void setPolicyActionName(String policyActionName) {
		this.policyActionName = policyActionName;
	}

	public PolicyActionOccurrence getAllowedOccurrence() {
		return allowedOccurrence;
	}

	public void setAllowedOccurrence(PolicyActionOccurrence allowedOccurrence) {
		this.allowedOccurrence = allowedOccurrence;
	}

	public String getConflictingTemplateId() {
		return conflictingTemplateId;
	}

	public void setConflictingTemplateId(String conflictingTemplateId) {
		this.conflictingTemplateId = conflictingTemplateId;
	}

	public List<String> getMissingDependency() {
		return missingDependency;
	}

	public void setMissingDependency(List<String> missingDependency) {
		this.missingDependency = missingDependency;
	}

	/**
	 * The kinds of effective-policy violation (see the occurrence, mutually-exclusive and
	 * dependency exceptions).
	 */
	public enum ErrorType {
		OCCURRENCE, MUTUALLY_EXCLUSIVE, DEPENDENCY
	}
}

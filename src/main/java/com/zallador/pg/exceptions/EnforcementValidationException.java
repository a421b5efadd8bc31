/*
 * Effective-policy conflict exception that can carry a list of EnforcementValidationMessage
 * errors. Only the single-error constructor, the list constructor and the setter fill that list,
 * so with any other constructor getErrorList returns null.
 */
package com.zallador.pg.exceptions;

import com.zallador.apigateway.api.model.policy.exception.EnforcementValidationMessage;

import java.util.ArrayList;
import java.util.List;

public class EnforcementValidationException extends EffectivePolicyException {
    private static final long serialVersionUID = -4014524824323667238L;
    private List<EnforcementValidationMessage> errorList;
    public EnforcementValidationException(String message) {
        super(message);
    }
    public EnforcementValidationException(String message, EnforcementValidationMessage error) {
        super(message);
        // While the constructor runs, errorList is always still null here, so a fresh one-element
        // list is built. For example, passing one message yields a list of size 1, and a null
        // message yields a list holding null.
        if(errorList == null) {
            errorList = new ArrayList<>();
        }
        errorList.add(error);
    }
    /**
     * Keeps the caller's list reference unchanged, so a null argument leaves errorList null.
     */
    public EnforcementValidationException(String message, List<EnforcementValidationMessage> errorList) {
        super(message);
        this.errorList = errorList;
    }
    public EnforcementValidationException(String message, Throwable t) {
        super(message, t);
    }
    public EnforcementValidationException(String message, String templateId, String policyActionId) {
        super(message, templateId, policyActionId);
    }
    public EnforcementValidationException(Throwable t) {
        super(t);
    }
    public List<EnforcementValidationMessage> getErrorList() {
        return errorList;
    }
    public void setErrorList(List<EnforcementValidationMessage> errorList) {
        this.errorList = errorList;
    }
}

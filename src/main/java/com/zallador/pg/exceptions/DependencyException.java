/*
 * Checked conflict exception from the effective-policy family. Besides the inherited template and
 * policy action ids, it can list the template ids found missing.
 */
package com.zallador.pg.exceptions;

import java.util.List;

public class DependencyException extends EffectivePolicyException {
    private static final long serialVersionUID = -6189897077169217365L;
    /**
     * Null unless the four-argument constructor or the setter supplies it. The caller's list
     * reference is stored as given, so later changes to that list show through the getter.
     */
    private List<String> missingTemplateIds;
    public DependencyException(String message) {
        super(message);
    }
    public DependencyException(String message, Throwable t) {
        super(message, t);
    }
    public DependencyException(String message, String templateId, String policyActionId) {
        super(message, templateId, policyActionId);
    }
    /**
     * Only this constructor sets all three ids at once. The first two go up through
     * EffectivePolicyException.
     */
    public DependencyException(String message, String templateId, String policyActionId, List<String> missingTemplateIds) {
        super(message, templateId, policyActionId);
        this.missingTemplateIds = missingTemplateIds;
    }
    public DependencyException(Throwable t) {
        super(t);
    }
    public List<String> getMissingTemplateIds() {
        return missingTemplateIds;
    }
    public void setMissingTemplateIds(List<String> missingTemplateIds) {
        this.missingTemplateIds = missingTemplateIds;
    }
}

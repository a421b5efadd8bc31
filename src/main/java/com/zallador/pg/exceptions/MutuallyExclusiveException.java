/*
 * Effective-policy conflict exception that can also name the template id it clashes with,
 * alongside the inherited template and policy action ids.
 */
package com.zallador.pg.exceptions;

public class MutuallyExclusiveException extends EffectivePolicyException {
    private static final long serialVersionUID = -2790319924401818796L;
    /**
     * Null unless set by the four-argument constructor or the setter. Every other constructor
     * leaves it unset.
     */
    private String mutuallyExclusiveTemplateId;
    public MutuallyExclusiveException(String message) {
        super(message);
    }
    public MutuallyExclusiveException(String message, Throwable t) {
        super(message, t);
    }
    public MutuallyExclusiveException(String message, String templateId, String policyActionId) {
        super(message, templateId, policyActionId);
    }
    /**
     * The first three arguments go to EffectivePolicyException, and the extra id is kept here.
     */
    public MutuallyExclusiveException(String message, String templateId, String policyActionId, String mutuallyExclusiveTemplateId) {
        super(message, templateId, policyActionId);
        this.mutuallyExclusiveTemplateId = mutuallyExclusiveTemplateId;
    }
    public MutuallyExclusiveException(Throwable t) {
        super(t);
    }
    public String getMutuallyExclusiveTemplateId() {
        return mutuallyExclusiveTemplateId;
    }
    public void setMutuallyExclusiveTemplateId(String mutuallyExclusiveTemplateId) {
        this.mutuallyExclusiveTemplateId = mutuallyExclusiveTemplateId;
    }
}

/*
 * Checked conflict exception that can name the template id and policy action id involved. Both
 * stay null unless they are set through the three-argument constructor or the setters.
 */
package com.zallador.pg.exceptions;

public class EffectivePolicyException extends ResourceConflictException {
    private static final long serialVersionUID = 1L;
    private String templateId;
    private String policyActionId;
    /**
     * Hides ResourceConflictException.CODE with the same value, 409, so the code is identical
     * whichever class it is read through.
     */
    public static final int CODE = 409;
    public EffectivePolicyException(String message) {
        super(message);
    }
    public EffectivePolicyException(Throwable t) {
        super(t);
    }
    public EffectivePolicyException(String message, Throwable t) {
        super(message, t);
    }
    /**
     * This is the only constructor that fills templateId and policyActionId. Subclasses pass the
     * ids up through it.
     */
    public EffectivePolicyException(String message, String templateId, String policyActionId) {
        super(message);
        this.templateId = templateId;
        this.policyActionId = policyActionId;
    }
    public String getTemplateId() {
        return templateId;
    }
    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
    public String getPolicyActionId() {
        return policyActionId;
    }
    public void setPolicyActionId(String policyActionId) {
        this.policyActionId = policyActionId;
    }
}

/*
 * Effective-policy conflict exception that can report the allowed PolicyActionOccurrence and
 * whether that limit applies per stage. It also carries the inherited template and policy action
 * ids.
 */
package com.zallador.pg.exceptions;

import com.zallador.apigateway.api.model.policy.template.PolicyActionOccurrence;

public class OccurrenceException extends EffectivePolicyException {
    private static final long serialVersionUID = 3911835603595646922L;
    /**
     * Null unless the five-argument constructor or the setter assigns it, so callers should expect
     * null from the getter.
     */
    private PolicyActionOccurrence allowedOccurrence;
    /**
     * A primitive boolean, so it defaults to false in every constructor but the five-argument one.
     * A false value therefore means either not stage specific or never set.
     */
    private boolean stageSpecific;
    public OccurrenceException(String message) {
        super(message);
    }
    public OccurrenceException(String message, Throwable t) {
        super(message, t);
    }
    public OccurrenceException(String message, String templateId, String policyActionId) {
        super(message, templateId, policyActionId);
    }
    /**
     * This is the only constructor that fills both extra fields. The first three arguments pass up
     * to EffectivePolicyException.
     */
    public OccurrenceException(String message, String templateId, String policyActionId,
                               PolicyActionOccurrence allowedOccurrence, boolean stageSpecific) {
        super(message, templateId, policyActionId);
        this.allowedOccurrence = allowedOccurrence;
        this.stageSpecific = stageSpecific;
    }
    public OccurrenceException(Throwable t) {
        super(t);
    }
    public PolicyActionOccurrence getAllowedOccurrence() {
        return allowedOccurrence;
    }
    public void setAllowedOccurrence(PolicyActionOccurrence allowedOccurrence) {
        this.allowedOccurrence = allowedOccurrence;
    }
    public boolean isStageSpecific() {
        return stageSpecific;
    }
    public void setStageSpecific(boolean stageSpecific) {
        this.stageSpecific = stageSpecific;
    }
}

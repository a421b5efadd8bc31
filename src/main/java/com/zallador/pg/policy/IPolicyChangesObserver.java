package com.zallador.pg.policy;

/**
 * Create and update each return an association result; delete returns none, so an implementation
 * reports nothing back on removal.
 */
public interface IPolicyChangesObserver {
    /**
     * Called when new {@link IPolicyHolder} has been created.
     * @param policyHolder policyHolder to be created.
     * @return implementation of IAssociationCallback implementation.
     */
    IAssociationCallback onCreate(IPolicyHolder policyHolder);

    /**
     * Called when {@link IPolicyHolder} has been updated.
     * @param policyHolder policyHolder to be updated.
     * @return implementation of IAssociationCallback implementation.
     */
    IAssociationCallback onUpdate(IPolicyHolder policyHolder);

    /**
     * Called when {@link IPolicyHolder} object has been deleted.
     * @param policyHolder policyHolder to be deleted.
     */
    void onDelete(IPolicyHolder policyHolder);
}

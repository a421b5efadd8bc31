/*
 * Exposes the source, target and status that an association reports.
 */
package com.zallador.pg.policy;

public interface IAssociationCallback {
    String getSource();
    String getTarget();
    String getStatus();
}

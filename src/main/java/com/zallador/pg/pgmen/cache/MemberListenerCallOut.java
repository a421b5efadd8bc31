/*
 * Notified with the uid of a cluster node joining or leaving.
 */
package com.zallador.pg.pgmen.cache;

public interface MemberListenerCallOut {
    public void nodeJoined(String uid);
    public void nodeLeft(String uid);
}

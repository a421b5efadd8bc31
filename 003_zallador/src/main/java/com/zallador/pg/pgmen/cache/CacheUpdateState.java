package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/**
 * A simple JavaBean-type mutable object to be replicated through the
 * {@link ClusterStatusCache}.
 */
public class CacheUpdateState implements Serializable {
    /**
     * Kept fixed because instances are replicated between cluster members, and every member must
     * agree on this value to read the others' copies.
     */
    private static final long serialVersionUID = 1L;

    private CacheState state;
    private String memberUid;

    /**
     * Either argument may be null; both are stored as given.
     */
    public CacheUpdateState(CacheState inState, String inUid) {
        state = inState;
        memberUid = inUid;
    }

    /**
     * @return For debugging, a reasonable readable string. For example, in the
     *         log files.
     */
    @Override
    public String toString() {
        // Prints, for example, "CacheUpdateState: state(RUNNING), member(node-1)", or "null" in
        // place of an unset field.
        StringBuilder buff = new StringBuilder("CacheUpdateState: ");
        buff.append("state(").append(state);
        buff.append("), member(").append(memberUid);
        buff.append(")");
        return buff.toString();
    }
    
    public CacheState getState() {
        return state;
    }

    public void setState(CacheState inState) {
        state = inState;
    }

    public String getMemberUid() {
        return memberUid;
    }

    public void setMemberUid(String inUid) {
        memberUid = inUid;
    }

}

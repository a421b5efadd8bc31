/*
 * Maps each delegator kind to a short name, which toString returns and which lookups by string
 * compare against.
 */
package com.zallador.pg.policy;

public enum PolicyDelegatorTypes {

    SYNAPSE("synapse"),
    ENTERPRISE_GATEWAY("egRule"),
    RAMPART("rampart");

    private final String name;

    private PolicyDelegatorTypes(String s) {
        name = s;
    }

    /**
     * Unlike getEnum, this comparison is case-sensitive.
     */
    public boolean equalsName(String otherName) {
        // (otherName == null) check is not needed because name.equals(null) returns false
        return (otherName == null) ? false : name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }

    /**
     * Matching ignores case, so "EGRULE" yields ENTERPRISE_GATEWAY; an unknown or null value
     * yields null.
     */
    public static PolicyDelegatorTypes getEnum(String value) {
        for(PolicyDelegatorTypes v : values())
            if(v.toString().equalsIgnoreCase(value)) return v;
        return null;
    }
}

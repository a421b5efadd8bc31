package com.zallador.pg.metrics.enums;

public enum ErrorCategory {
    INTERNAL("internal"), // error inside Gateway
    POLICY("policy"), // failed to satisfy Gateway policy
    BACKEND("backend"); // error returned by backend

    private String name;

    private ErrorCategory(String name) {
        this.name = name;
    }

    public int getIdx() {
        // Index is the declaration position; reordering constants changes stored indexes.
        return ordinal();
    }

    public String getName() {
        return this.name;
    }

    /**
     * getName(2) is "backend"; any index outside 0..2 gives "".
     */
    public static String getName(int idx) {
        for (ErrorCategory bc : ErrorCategory.values()) {
            if (bc.getIdx() == idx)
                return bc.getName();
        }
        return "";
    }
}

/*
 * Labels that group response status codes into classes, plus a connection-failure bucket; getIdx
 * exposes the ordinal, and getName(int) maps it back to a label.
 */
package com.zallador.pg.metrics.enums;

public enum CodeLabels {
    RSP_2xx("2xx"), // successful response
    RSP_3xx("3xx"),
    RSP_401("401"), // authorization required
    RSP_4xx("4xx"),
    RSP_5xx("5xx"),
    RSP_CONN("connect"); // connection failure

    private String name;

    private CodeLabels(String name) {
        this.name = name;
    }

    public int getIdx() {
        return ordinal();
    }

    public String getName() {
        return this.name;
    }

    public static String getName(int idx) {
        for (CodeLabels bc : CodeLabels.values()) {
            if (bc.getIdx() == idx)
                return bc.getName();
        }
        // An index outside 0 to 5 returns an empty string.
        return "";
    }

}

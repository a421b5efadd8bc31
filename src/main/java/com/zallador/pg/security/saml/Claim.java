package com.zallador.pg.security.saml;

/**
 * One claim of a claims identity: its type (a claim type URI or name) and its value.
 */
public class Claim {

    private final String type;

    private final String value;

    public Claim(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}

package com.zallador.pg.util;

/**
 * Filter class for removing password from the properties
 */
public class PasswordFilter implements IFilter{

    /**
     * Matched as a substring, so keys like "dbPassword" or "PASSWORD_FILE" are filtered too.
     */
    public String[] filterStrings() {
        return new String[]{"password"};
    }
}

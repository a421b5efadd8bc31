/*
 * Maps each matched text to its replacement, as in password masking.
 */
package com.zallador.pg.util;

public interface IFilter2 {
    public String doFilter(String txtToFilter);
}

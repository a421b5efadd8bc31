/*
 * Supplies key fragments whose entries PropertyUtils.toString leaves out of its output.
 */
package com.zallador.pg.util;

public interface IFilter {
    public String[] filterStrings();
}

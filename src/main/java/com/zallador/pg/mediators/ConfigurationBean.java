/*
 * Marker interface with no members, implemented here by the Kerberos settings bean.
 */
package com.zallador.pg.mediators;

public interface ConfigurationBean {
}

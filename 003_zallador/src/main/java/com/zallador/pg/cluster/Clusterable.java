/*
 * Declares a check for clustered mode, access to the server class loader, and a bean-name
 * constant.
 */
package com.zallador.pg.cluster;

public interface Clusterable {
    static final String BEAN_NAME = "clusterManager";

    boolean isClustered();
    ClassLoader getServerClassLoader();
}

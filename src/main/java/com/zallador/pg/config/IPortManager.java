/*
 * Port definitions, held as Configuration objects keyed by alias, are saved to and read from a
 * store, and are separately created, changed or deleted on the cluster. A port can also be looked
 * up by listener key.
 */
package com.zallador.pg.config;

import com.zallador.apigateway.api.model.configuration.Configuration;

import java.util.Collection;

public interface IPortManager {
    String BEAN_NAME = "portManager";

    void deletePortFromStore(String portAlias, boolean safeDeployment, String username);

    void savePortToStore(Configuration input) throws Exception;

    void deletePortOnCluster(String portAlias, String password, String username);

    void createPortOnCluster(Configuration cfg) throws Exception;

    void changePortOnCluster(Configuration cfg) throws Exception;

    Collection<Configuration> getPortsFromStore();

    Configuration getPortFromStore(String portAlias);

	Configuration getPortByListenerKey(String listenerKey);
}

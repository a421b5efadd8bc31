/*
 * A mutable holder that pairs one service registry model with the endpoint strings and path-value
 * map built for it. PGSendMediatorFactory fills one per policy parameter group and passes the list
 * to ServiceRegistrySendMediator.
 */
package com.zallador.pg.config;

import com.zallador.apigateway.api.model.alias.ServiceRegistryModel;

import java.util.HashMap;

public class ServiceRegistryMediatorConfig {
    private ServiceRegistryModel serviceRegistryModel;
    private String nativeSvcResourcePath;
    /**
     * Holds the registry endpoint URI joined with the discovery path, with every segment that
     * matches a pathValueMap key replaced by that key's value. It is empty when no discovery info
     * was configured.
     */
    private String absoluteSvcRegEndpoint;
    private String basicAuthPwdHandle;
    /**
     * The map is created eagerly so callers can put entries through the getter without a null
     * check. The getter returns this live map, so those puts change the config itself.
     */
    private HashMap<String, String> pathValueMap = new HashMap<>();
    private String finalEndpoint;

    public ServiceRegistryModel getServiceRegistryModel() {
        return serviceRegistryModel;
    }

    public void setServiceRegistryModel(ServiceRegistryModel serviceRegistryModel) {
        this.serviceRegistryModel = serviceRegistryModel;
    }

    public String getNativeSvcResourcePath() {
        return nativeSvcResourcePath;
    }

    public void setNativeSvcResourcePath(String nativeSvcResourcePath) {
        this.nativeSvcResourcePath = nativeSvcResourcePath;
    }

    public String getAbsoluteSvcRegEndpoint() {
        return absoluteSvcRegEndpoint;
    }

    public void setAbsoluteSvcRegEndpoint(String absoluteSvcRegEndpoint) {
        this.absoluteSvcRegEndpoint = absoluteSvcRegEndpoint;
    }

    public String getBasicAuthPwdHandle() {
        return basicAuthPwdHandle;
    }

    public void setBasicAuthPwdHandle(String basicAuthPwdHandle) {
        this.basicAuthPwdHandle = basicAuthPwdHandle;
    }

    /**
     * Returns the map itself rather than a copy. The factory relies on this when it adds path
     * parameters.
     */
    public HashMap<String, String> getPathValueMap() {
        return pathValueMap;
    }

    public void setPathValueMap(HashMap<String, String> pathValueMap) {
        this.pathValueMap = pathValueMap;
    }

    public String getFinalEndpoint() {
       return finalEndpoint;
    }

    public void setFinalEndpoint(String finalEndpoint) {
       this.finalEndpoint = finalEndpoint;
    }

}

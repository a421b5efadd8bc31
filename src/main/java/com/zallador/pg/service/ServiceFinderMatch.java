/*
 * Immutable result of a service lookup, carrying the directive, the service and resource paths
 * split from the request path, the query and fragment text, the chosen service key and whether a
 * version node was matched.
 */
package com.zallador.pg.service;

public class ServiceFinderMatch {

    private final String mediatorDirective;
    private final String resourcePath;
    private final String servicePath;
    private final String queryOption;
    private final String fragmentOption;
    private final String serviceKey;
    private final boolean versionIncluded;

    public ServiceFinderMatch(String directive, String resourcePath, String servicePath, String queryOption, String fragmentOption, String serviceKey, boolean versionIncluded) {
        this.mediatorDirective = directive;
        this.servicePath = servicePath;
        // The resource path always starts with a slash, so "items" becomes "/items" and an empty
        // path becomes "/"; a null resource path throws here.
        this.resourcePath = resourcePath.startsWith("/") ? resourcePath : "/" + resourcePath;
        this.queryOption = queryOption;
        this.fragmentOption = fragmentOption;
        this.serviceKey = serviceKey;
        this.versionIncluded = versionIncluded;
    }

    public String getMediatorDirective() {
        return mediatorDirective;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public String getServicePath() {
        return servicePath;
    }

    public String getQueryOption() {
        return queryOption;
    }

    public String getFragmentOption() {
        return fragmentOption;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public boolean isVersionIncluded() {
        return versionIncluded;
    }
}

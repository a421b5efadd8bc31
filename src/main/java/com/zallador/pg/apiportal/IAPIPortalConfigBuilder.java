/*
 * Fluent builder for an IAPIPortalConfig: each setter returns the builder so calls chain, and
 * build returns the resulting config.
 */
package com.zallador.pg.apiportal;

public interface IAPIPortalConfigBuilder
{
    public IAPIPortalConfigBuilder id(String id);
    public IAPIPortalConfigBuilder name(String name);
    public IAPIPortalConfigBuilder url(String url);
    public IAPIPortalConfigBuilder tenant(String tenant);
    public IAPIPortalConfigBuilder userName(String userName);
    public IAPIPortalConfigBuilder password(String password);
    public IAPIPortalConfigBuilder passwordHandle(String passwordHandle);

    public IAPIPortalConfig build();
}

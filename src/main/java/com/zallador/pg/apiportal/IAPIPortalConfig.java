package com.zallador.pg.apiportal;

/**
 * Defines configuration items for connecting to an API Portal.
 */
public interface IAPIPortalConfig
{
    /**
     * @return ID
     */
    public String getID();

    /**
     * @return Name
     */
    public String getName();

    /**
     * @return Endpoint URL
     */
    public String getUrl();

    /**
     * @return Tenant
     */
    public String getTenant();

    /**
     * @return User name
     */
    public String getUserName();

    /**
     * @return Password handle
     */
    public String getPasswordHandle();
}

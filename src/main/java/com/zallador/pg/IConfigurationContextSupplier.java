package com.zallador.pg;

import org.apache.axis2.context.ConfigurationContext;

/**
 * This class is intended to be used
 * as the source for a {@link ConfigurationContext} to be used
 * by Axis2.
 *
 */
public interface IConfigurationContextSupplier {

    /**
     * This is a constant that can be used in spring configuration xml file to
     * define a bean.
     */
    public static final String BEAN_NAME = "configurationcontextsupplier";

    /**
     * Returns the main {@link ConfigurationContext} for this module
     *
     * @return {@link ConfigurationContext}
     */

    ConfigurationContext getConfigurationContext();
    /**
     * Path of the Axis2 client repository. Every supplier must provide it alongside the
     * configuration context.
     */
    public String getAxisClientRepoPath();

}

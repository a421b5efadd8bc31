package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.EventPolicyInfo;

/**
 * This interface is used to set the destination config values in the EventPolicyInfo. This is an interface for the
 * destination config classes that varies with the application. For example, in cloud, the destination configurations
 * are different when compared to on premise where an additional configuration has to be made.
 * 
 */

public interface ILicenseDestinationConfigurator {

    /**
     * Bean name of the configurator implementation.
     */
    public final static String BEAN_NAME = "LicenseDestinationConfigurator";

    /**
     * Gives the policy info the destination configs that this kind of deployment needs.
     */
    public void setDestinationConfig(final EventPolicyInfo policyInfo);

}

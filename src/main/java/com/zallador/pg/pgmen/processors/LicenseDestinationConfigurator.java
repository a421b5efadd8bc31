/*
 * Passes one freshly created GatewayLicenseConfig to the policy info on each call, while the cloud
 * variant also passes a second config.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.policy.config.GatewayLicenseConfig;

public class LicenseDestinationConfigurator implements ILicenseDestinationConfigurator {

    @Override
    public void setDestinationConfig(EventPolicyInfo policyInfo) {
        policyInfo.setDestinationConfig(new GatewayLicenseConfig());

    }

}

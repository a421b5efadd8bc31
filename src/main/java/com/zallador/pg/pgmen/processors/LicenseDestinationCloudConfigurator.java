/*
 * Passes two freshly created configs to the policy info's setDestinationConfig on each call: first
 * a GatewayLicenseConfig, then a GlobalTransactionInfoConfig.
 */
package com.zallador.pg.pgmen.processors;

import com.zallador.pg.pgmen.EventPolicyInfo;
import com.zallador.pg.pgmen.policy.config.GatewayLicenseConfig;
import com.zallador.pg.pgmen.policy.config.GlobalTransactionInfoConfig;

public class LicenseDestinationCloudConfigurator implements ILicenseDestinationConfigurator {

    @Override
    public void setDestinationConfig(EventPolicyInfo policyInfo) {
        policyInfo.setDestinationConfig(new GatewayLicenseConfig());
        policyInfo.setDestinationConfig(new GlobalTransactionInfoConfig());
    }

}

package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.AlertConfig;

/**
 * Policy that is configurable with alert messages.
 */
public interface AlertedPolicyInfo extends IPolicyInfo {

    /**
     * Return the alert configuration for this policy
     * @return the alert configuration for this policy
     */
    AlertConfig getAlertConfig();

    /**
     * Set an alert configuration for this policy
     * @param alertConfig the alert configuration for this policy
     */
    void setAlertConfig(AlertConfig alertConfig);
}

/*
 * Base for the custom-destination formatters: it passes the destination and event types to the ES
 * base formatter and reads the policy action ids from a destination config.
 */
package com.zallador.pg.pgmen.events.custom;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.es.ESBaseFormatter;
import com.zallador.pg.pgmen.policy.config.CustomDestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

public abstract class CustomDestinationBaseFormatter extends ESBaseFormatter {

	protected CustomDestinationBaseFormatter(DestinationConfigType inDestType, EventType inEventType) {
		super(inDestType, inEventType);
	}

    /**
     * Yields the ids only when the config is a CustomDestinationConfig; any other config type, or
     * null, gives null rather than an empty array.
     */
    protected String[] extractPolicyActionIds(DestinationConfig inCfg) {
        String[] policyActionIds = null;
        if (inCfg instanceof CustomDestinationConfig) {
            CustomDestinationConfig customDestinationConfig = (CustomDestinationConfig) inCfg;
            policyActionIds = customDestinationConfig.getPolicyActionIds();
        }
        return policyActionIds;
    }
}

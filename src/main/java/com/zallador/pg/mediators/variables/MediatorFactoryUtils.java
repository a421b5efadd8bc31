/*
 * Copies the first values of the "alertIntervalUnit" and "alertInterval" parameters, taken from
 * the PolicyAction stored in props, into the scheduled policy's PolicyInfo. A missing or empty
 * parameter leaves that field unchanged.
 */
package com.zallador.pg.mediators.variables;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.utils.CollectionUtils;

import java.util.List;
import java.util.Properties;

public final class MediatorFactoryUtils {

    protected MediatorFactoryUtils() {

    }
    public static void populateIntervalAndIntervalUnit(Properties props, ScheduledPolicyInfo scheduledPolicyInfo) {

        // props must hold a PolicyAction under the key "PolicyAction"; only the first value of
        // each list is used.
        List<String> intervalUnit = ConvertorHelper.getPolicyParameterValue("alertIntervalUnit", ((PolicyAction) props.get("PolicyAction")).getParameters());
        if (CollectionUtils.neitherNullNorEmpty(intervalUnit)) {
            scheduledPolicyInfo.getPolicyInfo().setIntervalUnit(intervalUnit.get(0));
        }
        List<String> actualInterval = ConvertorHelper.getPolicyParameterValue("alertInterval", ((PolicyAction) props.get("PolicyAction")).getParameters());
        if (CollectionUtils.neitherNullNorEmpty(actualInterval)) {
            scheduledPolicyInfo.getPolicyInfo().setActualInterval(actualInterval.get(0));
        }
    }
}

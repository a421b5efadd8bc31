/*
 * Holds the details of one policy action as applied to a service: ids, schedule, scope, the action
 * itself and a name. Instances are assembled through the nested builder, which copies its fields
 * into a new object on each build call. The class has getters but no setters.
 * PolicyActionMetaDataIndex uses the service name to decide whether a new entry replaces an
 * existing one.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.pg.pgmen.policy.config.ScheduledPolicyInfo;

public class PolicyInfoMetaData {

    /**
     * These fields are package-private with no setters, so they are set by the builder or by code
     * in this package. Any field the builder never received stays null.
     */
    String policyActionId;
    ScheduledPolicyInfo scheduleInfo;
    String serviceName;
    String serviceId;
    String scopeKey;
    PolicyScope scope;
    PolicyAction policyAction;
    String name;

    /**
     * Prints every field; the nested scheduleInfo, scope and policyAction objects print through
     * their own toString.
     */
    @Override
    public String toString() {
        return "PolicyInfoMetaData{"
                + "policyActionId='" + policyActionId + '\''
                + ", scheduleInfo=" + scheduleInfo
                + ", serviceName='" + serviceName + '\''
                + ", serviceId='" + serviceId + '\''
                + ", scopeKey='" + scopeKey + '\''
                + ", scope=" + scope
                + ", policyAction=" + policyAction
                + ", name='" + name + '\''
                + '}';
    }

    public String getPolicyActionId() {
        return policyActionId;
    }

    public ScheduledPolicyInfo getScheduleInfo() {
        return scheduleInfo;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getScopeKey() {
        return scopeKey;
    }

    public PolicyScope getScope() {
        return scope;
    }

    public PolicyAction getPolicyAction() {
        return policyAction;
    }

    public String getName() {
        return name;
    }

    public static final class PolicyInfoMetaDataBuilder {
        String policyActionId;
        ScheduledPolicyInfo scheduleInfo;
        String serviceName;
        String serviceId;
        String scopeKey;
        PolicyScope scope;
        PolicyAction policyAction;
        String name;

        /**
         * The private constructor leaves aPolicyInfoMetaData as the only way to get a builder from
         * outside this class.
         */
        private PolicyInfoMetaDataBuilder() {
        }

        public static PolicyInfoMetaDataBuilder aPolicyInfoMetaData() {
            return new PolicyInfoMetaDataBuilder();
        }

        /**
         * Each with method overwrites one field and returns the same builder, so calls chain and a
         * repeated call keeps the last value.
         */
        public PolicyInfoMetaDataBuilder withPolicyActionId(String policyActionId) {
            this.policyActionId = policyActionId;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScheduleInfo(ScheduledPolicyInfo scheduleInfo) {
            this.scheduleInfo = scheduleInfo;
            return this;
        }

        public PolicyInfoMetaDataBuilder withServiceName(String serviceName) {
            this.serviceName = serviceName;
            return this;
        }

        public PolicyInfoMetaDataBuilder withServiceId(String serviceId) {
            this.serviceId = serviceId;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScopeKey(String scopeKey) {
            this.scopeKey = scopeKey;
            return this;
        }

        public PolicyInfoMetaDataBuilder withScope(PolicyScope scope) {
            this.scope = scope;
            return this;
        }

        public PolicyInfoMetaDataBuilder withPolicyAction(PolicyAction policyAction) {
            this.policyAction = policyAction;
            return this;
        }

        public PolicyInfoMetaDataBuilder withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call creates a new object from the builder's current fields, so one builder can
         * produce several instances and later with calls do not change objects already built. The
         * referenced scope, schedule and action objects are shared between builder and object, not
         * copied.
         */
        public PolicyInfoMetaData build() {
            PolicyInfoMetaData policyInfoMetaData = new PolicyInfoMetaData();
            policyInfoMetaData.scope = this.scope;
            policyInfoMetaData.serviceName = this.serviceName;
            policyInfoMetaData.scopeKey = this.scopeKey;
            policyInfoMetaData.scheduleInfo = this.scheduleInfo;
            policyInfoMetaData.serviceId = this.serviceId;
            policyInfoMetaData.policyActionId = this.policyActionId;
            policyInfoMetaData.policyAction = this.policyAction;
            policyInfoMetaData.name = this.name;
            return policyInfoMetaData;
        }
    }

}

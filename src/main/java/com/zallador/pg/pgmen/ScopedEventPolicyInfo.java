package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.SlaPolicyInfo;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;

/**
 * This class contains reference to {@link EventPolicyInfo}.
 * <p/>
 * This is used for dynamic policies where multiple policies may be registered on demand.
 *
 */
public class ScopedEventPolicyInfo extends EventPolicyInfo {
    private IPolicyInfo wrapperRawPolicyInfo;
    /**
     * This type comes from another package than this package's PolicyScope, which the inherited
     * getScope/setScope use; the two are independent.
     */
    private com.zallador.apigateway.api.model.policy.PolicyScope scopeLevel;
    private String scopeKey;

    /* Key of the parent policy this policy was registered for; helps in registration of policies for different scope keys. */
    private String parentPolicyKey;

    private static final long serialVersionUID = 1L;

    /**
     * Constructs ScopedEventPolicyInfo
     *
     * @param name name of new policy.
     * @param apiName API alias.
     * @param policyType - The policy type of this event based policy.
     * @param wrapper - The wrapped policy.
     */
    public ScopedEventPolicyInfo(String name, String apiName, PolicyType policyType, IPolicyInfo wrapper) {
        // A null consumer name means an SlaPolicyInfo wrapper is copied under the name given here.
        this(name,apiName,policyType,wrapper,null);
    }

    /**
     * Constructs ScopedEventPolicyInfo
     *
     * @param name name of new policy.
     * @param apiName API alias.
     * @param policyType - The policy type of this event based policy.
     * @param wrapper - The wrapped policy. An SlaPolicyInfo is copied, any other is kept as is.
     * @param consumerSpecificName - The consumer specific name if different from other consumer specific polices.
     */
    public ScopedEventPolicyInfo(String name, String apiName, PolicyType policyType, IPolicyInfo wrapper, String consumerSpecificName) {
        // Only an SlaPolicyInfo wrapper is copied; any other wrapper is shared by reference, so
        // later changes to it show through this policy.
        super(name, apiName, policyType);
        if (wrapper instanceof SlaPolicyInfo && CollectionUtils.neitherNullNorEmpty(consumerSpecificName)) {
            cloneWrapper(wrapper, consumerSpecificName);
            // A non-empty consumer-specific name replaces the name argument for both this policy
            // and its copied wrapper.
            _name = consumerSpecificName;

        } else if (wrapper instanceof SlaPolicyInfo) {
            cloneWrapper(wrapper, name);

        } else {
            wrapperRawPolicyInfo = wrapper;
        }

    }

    /**
     * The copy gets its own consumer list. The destination config map is the wrapper's own
     * instance, so a config set through either policy shows up in both. Fields not assigned here,
     * such as intervalUnit and scope, keep a new instance's defaults.
     */
    private void cloneWrapper(IPolicyInfo wrapper, String consumerSpecificName) {
        // The copy takes the wrapper's policy type, which can differ from the type given to this
        // ScopedEventPolicyInfo.
        wrapperRawPolicyInfo = new SlaPolicyInfo(consumerSpecificName, wrapper.getPolicyType());
        wrapperRawPolicyInfo.setName(consumerSpecificName);
        wrapperRawPolicyInfo.setActualInterval(wrapper.getActualInterval());
        wrapperRawPolicyInfo.getDestinationConfigs().putAll(wrapper.getDestinationConfigs());
        wrapperRawPolicyInfo.setServiceName(wrapper.getServiceName());
        wrapperRawPolicyInfo.setServiceDisplayName(wrapper.getServiceDisplayName());
        wrapperRawPolicyInfo.setServiceVersion(wrapper.getServiceVersion());
        wrapperRawPolicyInfo.setEvaluationAsynchronous(wrapper.isEvaluationAsynchronous());
        wrapperRawPolicyInfo.setReportingAsynchronous(wrapper.isReportingAsynchronous());
        wrapperRawPolicyInfo.setReportName(wrapper.getReportName());

        ((SlaPolicyInfo) wrapperRawPolicyInfo).setConsumers(new ArrayList<>(((SlaPolicyInfo) wrapper).getConsumers()));
        ((SlaPolicyInfo) wrapperRawPolicyInfo).setAlertConfig(((SlaPolicyInfo) wrapper).getAlertConfig());
        ((SlaPolicyInfo) wrapperRawPolicyInfo).setRejectionCode(((SlaPolicyInfo) wrapper).getRejectionCode());
        ((SlaPolicyInfo) wrapperRawPolicyInfo).setRules(((SlaPolicyInfo) wrapper).getRules());

        wrapperRawPolicyInfo.setUseSeparateCounter(wrapper.getUseSeparateCounter());
    }

    /**
     * If wrapped policy needs execution at log entry time, this method will return true.
     */
    @Override
    public boolean evaluatePolicyImmediately() {
        // Evaluation timing and event support (next method) come from the wrapped policy, not from
        // this one.
        return wrapperRawPolicyInfo.evaluatePolicyImmediately();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEventTypeSupported(EventType type) {
        return wrapperRawPolicyInfo.isEventTypeSupported(type);
    }

    /**
     * Returns wrapped policy.
     */
    public IPolicyInfo getWrappedPolicyInfo() {
        return wrapperRawPolicyInfo;
    }

    /**
     * Returns the scope on which the policy is registered. This is optional.
     */
    public com.zallador.apigateway.api.model.policy.PolicyScope getScopeLevel() {
        return scopeLevel;
    }

    /**
     * Sets the policy scope on which the policy has been registered. This method is optional.
     */
    public void setScopeLevel(com.zallador.apigateway.api.model.policy.PolicyScope scopeLevel) {
        this.scopeLevel = scopeLevel;
    }

    /**
     * Returns the scope key on which the policy is being registered. This is optional.
     */
    public String getScopeKey() {
        return scopeKey;
    }

    /**
     * Sets the scope key. This method is optional.
     */
    public void setScopeKey(String scopeKey) {
        this.scopeKey = scopeKey;
    }

    /**
     * 
     * Returns the parent policy key used for registering this policy.
     */
    public String getParentPolicyKey() {
        return parentPolicyKey;
    }

    /**
     * Sets the parent policy key.
     */
    public void setParentPolicyKey(String parentPolicyKey) {
        this.parentPolicyKey = parentPolicyKey;
    }

}

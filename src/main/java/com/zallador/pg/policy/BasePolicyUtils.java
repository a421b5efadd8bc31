package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.Enforcement;
import com.zallador.apigateway.api.model.PolicyEnforcements;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This Util class contains common util methods that give policy actions/
 * parameter values/validate policies.
 *
 */
public class BasePolicyUtils {

	protected BasePolicyUtils(){}

	/**
	 * The getter returns this list itself, not a copy, so a change made through it is seen by
	 * every caller.
	 */
	public static final List<String> ROUTING_TEMPLATE_KEYs = new ArrayList<>(5);
	private static final List<String> ENTRY_PROTOCOL_TEMPLATE_KEYs = new ArrayList<>();
	public static final ILoggingResources LOG_RES;

    public static final String ENTRY_PROTOCOL_POLICY = "entryProtocolPolicy";
    public static final String TRANSPORT = "transport";
    public static final String PROTOCOL = "protocol";
    
    static {
        ROUTING_TEMPLATE_KEYs.add("straightThroughRouting");
        ROUTING_TEMPLATE_KEYs.add("contentBasedRouting");
        ROUTING_TEMPLATE_KEYs.add("contextBasedRouting");
		ROUTING_TEMPLATE_KEYs.add("loadBalancerRouting");
		ROUTING_TEMPLATE_KEYs.add("dynamicRouting");
		ROUTING_TEMPLATE_KEYs.add("jmsRouting");
		ROUTING_TEMPLATE_KEYs.add("mashupRouting");
		ROUTING_TEMPLATE_KEYs.add("amqpRouting");
		ROUTING_TEMPLATE_KEYs.add("customPolicy");

		ENTRY_PROTOCOL_TEMPLATE_KEYs.add("entryProtocolPolicy");
		ENTRY_PROTOCOL_TEMPLATE_KEYs.add("requireJMS");
        ENTRY_PROTOCOL_TEMPLATE_KEYs.add("enableJmsORAmqp");

        // Loaded when the class loads, so ConfigProvider must already be able to supply a logging
        // provider by then.
        LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                BasePolicyUtils.class, ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);
    }

    /**
     * Returns implementation of IPolicyManager.
     * 
     * @return
     */
    public static IPolicyManager getPolicyManager(){
    	ConfigProvider configProvider = ConfigProvider.getInstance();
    	return (IPolicyManager) configProvider.getBeanProvider().getBean("policyManager");
    }

    /**
     * Returns the first {@link PolicyAction} of the given stage whose template key is one of the allowed keys.
     *
     * @param policy - policy to find for.
     * @param policyActionTemplateKeys - allowed templateKey for policy action.
	 * @param stageKey
     * @return {@link PolicyAction} object if found in policy enforcement of input policy with input configuration.
     */
    public static PolicyAction getPolicyActionFromPolicy(Policy policy, List<String> policyActionTemplateKeys, String stageKey) {
        // Searches every enforcement group with this stage key, merged by
        // getStageEnforcementFromPolicy. It returns the first action, in enforcement order, whose
        // template key is in the list, or null if the stage is absent or nothing matches.
        IPolicyManager policyManager = getPolicyManager();
        PolicyAction policyActionToReturn = null;

        List<Enforcement> enforcements = null;
        PolicyEnforcements stageEnforcementFromAPI = getStageEnforcementFromPolicy(policy, stageKey);

        if(stageEnforcementFromAPI != null) {
            enforcements = stageEnforcementFromAPI.getEnforcements();
        }
        if(enforcements == null){
            return policyActionToReturn;
        }

        for(Enforcement enforcement : enforcements) {
            // Each action is looked up through the policy manager and dereferenced, so every
            // enforcement id must resolve to an action.
            PolicyAction policyAction = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());
            if(policyActionTemplateKeys.contains(policyAction.getTemplateKey())) {
                policyActionToReturn = policyAction;
                break;
            }
        }
        return policyActionToReturn;
    }

	/**
	 * Gets {@link PolicyAction} from input {@link Policy}.
	 * @param policy from which {@link PolicyAction} needs to be retrieved.
	 * @param policyActionTemplateKey key of template
	 * @param stageKey - stage for which polices needs to get from policy.
	 * @return List of {@link PolicyAction}s.
	 */
	public static List<PolicyAction> getPolicyActionsFromPolicy(Policy policy, String policyActionTemplateKey, String stageKey) {
		// Unlike the single-result overload that takes a key list, this scans only the first group
		// with the stage key. It collects every exact match in order and returns an empty list,
		// never null, when nothing matches.
		IPolicyManager policyManager = getPolicyManager();

		List<Enforcement> enforcements = null;
		PolicyEnforcements stageEnforcementFromAPI = getStageEnforcementFromAPI(policy, stageKey);

		if(stageEnforcementFromAPI != null) {
			enforcements = stageEnforcementFromAPI.getEnforcements();
		}

		List<PolicyAction> policyActionsToReturn = new ArrayList<>();
		if(enforcements == null){
			return policyActionsToReturn;
		}

		for(Enforcement enforcement : enforcements) {
			PolicyAction policyAction = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());
			if(policyActionTemplateKey.equals(policyAction.getTemplateKey())) {
				policyActionsToReturn.add(policyAction);
			}
		}

		return policyActionsToReturn;
	}

    /**
     * Gets {@link PolicyEnforcements} from input {@link Policy}.
     * @param policy from which {@link PolicyEnforcements} needs to be retrieved.
     * @param stageKey - stage for which polices needs to get from policy.
     * @return {@link PolicyEnforcements} object.
     */
	public static PolicyEnforcements getStageEnforcementFromPolicy(Policy policy, String stageKey) {
	    // Collects the enforcements of every group with this stage key into a new object. This
	    // relies on a new PolicyEnforcements having a non-null list to add into.
	    PolicyEnforcements enforcementsClone = new PolicyEnforcements();
        enforcementsClone.setStageKey(stageKey);
        
        for (PolicyEnforcements policyEnforcements : policy.getPolicyEnforcements()) {
            if(policyEnforcements.getStageKey().equals(stageKey)) {
                enforcementsClone.getEnforcements().addAll(policyEnforcements.getEnforcements());
            }
        }
        // Returns null instead of an empty group, so callers need to test only for null.
        return CollectionUtils.eitherNullOrEmpty(enforcementsClone.getEnforcements()) ? null : enforcementsClone;
    }
    
    /**
     * Return {@link PolicyAction} object of input policy, config key name given THe only difference w.r.t other function is
	 * it matches the templateKey of {@link PolicyAction} with input parameter.
     * if element not found, it returns null.
     *
     * @param policy - policy instance from which {@link PolicyAction} needs to be retrieved.
     * @param policyActionTemplateKey - template key to be used to find policy action.
     * @param stageKey - stage for which polices needs to get from policy.
     * @return {@link PolicyAction} if found, null otherwise.
     */
    public static PolicyAction getPolicyActionFromPolicy(Policy policy, String policyActionTemplateKey, String stageKey){
        // Scans only the first group with this stage key and returns the first action whose
        // template key equals the given key exactly.
        IPolicyManager policyManager = getPolicyManager();
        PolicyAction policyActionToReturn = null;

        List<Enforcement> enforcements = null;
        PolicyEnforcements stageEnforcementFromAPI = getStageEnforcementFromAPI(policy, stageKey);

        if(stageEnforcementFromAPI != null) {
            enforcements = stageEnforcementFromAPI.getEnforcements();
        }
        if(enforcements == null){ return policyActionToReturn; }

        for(Enforcement enforcement : enforcements) {
            PolicyAction policyAction = policyManager.getPolicyAction(enforcement.getEnforcementObjectId());
			if(policyActionTemplateKey.equals(policyAction.getTemplateKey())) {
                policyActionToReturn = policyAction;
                break;
            }
        }
        return policyActionToReturn;
    }

    /**
     * Returns {@link PolicyEnforcements} object of API with given stage.
     * <p>
     * if element not found, it returns null.
     * </p>
     *
     * @param policy policy instance.
     * @param stageKey stage for which polices needs to get from policy.
     * @return {@link PolicyEnforcements} object if found, null otherwise.
     */
    public static PolicyEnforcements getStageEnforcementFromAPI(Policy policy, String stageKey){
        // Only the first matching group is returned, and later groups with the same stage key are
        // ignored. Each group's stage key must be non-null.
        for (PolicyEnforcements policyEnforcements : policy.getPolicyEnforcements()) {
            if(policyEnforcements.getStageKey().equals(stageKey)){
                return policyEnforcements;
            }
        }
        return null;
    }

    /**
     *
     * @param parameters list of {@link PolicyActionParameter} from which value to be read.
     * @param policyActionParameterName Parameter name to find .
     * @return {@link PolicyActionParameter#getValues()} if found , null otherwise.
     */
    public static Object getPolicyActionParameterValue(final List<PolicyActionParameter> parameters,
													   final String policyActionParameterName) {
        final PolicyActionParameter policyActionParameter = getPolicyActionParameter(parameters, policyActionParameterName);
        return policyActionParameter == null ? null : policyActionParameter.getValues();
    }

    /**
     * Returns {@link PolicyActionParameter} object belong to policyActionParameterName in list of parameters parameters.
     * @param parameters list of {@link PolicyActionParameter} object to find value in.
     * @param policyActionParameterName Parameter name to find.
     * @return {@link PolicyActionParameter} object if found, null otherwise.
     */
	public static PolicyActionParameter getPolicyActionParameter(final List<PolicyActionParameter> parameters,
																 final String policyActionParameterName) {
		// The search is depth-first. Each parameter's own key is tested before its children, so a
		// match nested under an earlier sibling wins over a later sibling's top-level key.
		if(CollectionUtils.eitherNullOrEmpty(parameters)) {
            return null;
        }


		for(PolicyActionParameter policyActionParameter : parameters) {

            if(policyActionParameter.getTemplateKey().equals(policyActionParameterName)) {
                return policyActionParameter;
            }

            if(CollectionUtils.neitherNullNorEmpty(policyActionParameter.getParameters())) {
                final PolicyActionParameter policyActionParameterValue = getPolicyActionParameter(
						policyActionParameter.getParameters(), policyActionParameterName);
                if(policyActionParameterValue != null) {
                    return policyActionParameterValue;
                }
            }
        }
        return null;
    }

	/**
     * Gets Transport from list of Policy
     *
     * @param policies list of Policy for which Transport needs to retrieved.
     * @return List of Transports.
     */
    public static ArrayList<String> getTransportFromPolicy(List<Policy> policies) {
        // Collects protocol values from the "transport" stage of each policy's entryProtocolPolicy
        // action. The protocol key is matched ignoring case, and duplicates are kept.
        ArrayList<String> transports = new ArrayList<>();
        policies.forEach(policy -> {
        	PolicyAction policyAction = BasePolicyUtils.getPolicyActionFromPolicy(policy,
					ENTRY_PROTOCOL_POLICY, "transport");
        	if(policyAction != null) {
        		for(PolicyActionParameter param : policyAction.getParameters()) {
        			if(PROTOCOL.equalsIgnoreCase(param.getTemplateKey())) {
        				transports.addAll(param.getValues());
        	    	}
        	    }
        	}
        });
		return transports;
    }

    /**
     * Checks whether Policy which is being created contains valid transport/protocol.
     * @param policy
     * @throws Exception 
     */
    public static void containsValidTransport(Policy policy, List<ServiceType> applicableAPITypes) throws Exception {
        // A policy with no transports has nothing to validate. Otherwise every transport is tried
        // against every API type, e.g. 2 transports and 3 types make 6 calls. One call yielding an
        // endpoint is enough to pass, even if the others fail.
        List<String> transportsFromPolicy = getTransportFromPolicy(Collections.singletonList(policy));
        if(CollectionUtils.eitherNullOrEmpty(transportsFromPolicy)) {
	        return;
	    }

		ITransportValidator transportValidator = (ITransportValidator) ConfigProvider.getInstance().
				getBeanProvider().getBean("transportValidator");

		Set<String> endPoints = new HashSet<>();
		StringBuilder exceptionMessage = new StringBuilder("");
		for(String transport : transportsFromPolicy) {
			for(ServiceType serviceType: applicableAPITypes) {
				try {
					endPoints.addAll(transportValidator.containsValidTransport(serviceType, transport));
				} catch (Exception ex) {
					String message = ex.getMessage();
					// Each distinct message is appended once, with no separator between messages.
					if (message != null && !exceptionMessage.toString().contains(ex.getMessage())) {
						exceptionMessage.append(ex.getMessage());
					}
					LOG_RES.logger().debugStackTrace(() -> "Error while getting endpoint for protocol - " + transport
                                                    + ", service type - " + serviceType, ex);
				}
			}
		}
		// The exception is thrown only when no pair yielded an endpoint. An empty type list
		// therefore always throws here, with an empty message.
		if(CollectionUtils.eitherNullOrEmpty(endPoints)){
			throw new Exception(exceptionMessage.toString());
		}
    }


    public static List<String> getRoutingTemplateKeys() {
    	return ROUTING_TEMPLATE_KEYs;
	}


	public static List<String> getentryProtocolTemplateKeys() {
		return ENTRY_PROTOCOL_TEMPLATE_KEYs;
	}

}

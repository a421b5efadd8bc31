/*
 * Finds which custom destinations want each kind of event by walking a PolicyAction list, either
 * the one BaseUtils.getCustomDestinations supplies or one the caller passes in. getParameterValues
 * goes down three levels: from a customDestinationEvents parameter, to a section such as
 * customDestinationEventTypes, to that section's child parameters. It maps each destination id to
 * those children. getEventSpecificDestinations and getPerformanceMetricsIntervals then test the
 * children for a template key holding a given value and return the matching ids, or the ids with
 * their publish interval. Nothing is cached; each call rebuilds the map from the list it gets.
 */
package com.zallador.pg.pgmen.config;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class PgMenCustomDestinationConfiguration {
    private static PgMenCustomDestinationConfiguration me = null;
    /**
     * These are section and key names compared against PolicyActionParameter template keys.
     * Section names are matched ignoring case, while the EVENT_TYPES and REPORT_PERFORMANCE_DATA
     * keys must match exactly.
     */
    private static final String CUSTOM_DESTINATION_EVENT_TYPES = "customDestinationEventTypes";
    private static final String CUSTOM_DESTINATION_PERF_METRICS_DATA = "customDestinationPerformanceMetricsData";
    private static final String EVENT_TYPES = "eventTypes";
    private static final String REPORT_PERFORMANCE_DATA = "reportPerformanceData";

    public static synchronized PgMenCustomDestinationConfiguration inst(){
        if (me == null){
            me = new PgMenCustomDestinationConfiguration();
        }
        return me;
    }

    public PgMenCustomDestinationConfiguration() {
    }

    public void init() {
    }
    public void destroy() {

    }

    /**
     * True when at least one custom destination has reportPerformanceData set to true; an empty
     * destination list gives false.
     */
    public boolean isPdCollectionEnabled() {
        List<String> destinations = getPerformanceMetricsDestinations();
        return !destinations.isEmpty();
    }

    public List<String> getPerformanceMetricsDestinations(){
        List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();

        return getEventSpecificDestinations(customDestinations, CUSTOM_DESTINATION_PERF_METRICS_DATA, REPORT_PERFORMANCE_DATA, "true");
    }

    public Map<String, Integer> getPerformanceMetricsIntervals(){
        List<PolicyAction> customDestinations = BaseUtils.getCustomDestinations();
        return getPerformanceMetricsIntervals(customDestinations);
    }

    /**
     * Maps each destination id to the first value of its publishInterval, but only for
     * destinations whose performance section has reportPerformanceData containing true. For a
     * destination d1 whose section holds reportPerformanceData [true] and publishInterval [30],
     * the result is {d1=30}. A destination without publishInterval is left out, and a non-numeric
     * first value makes Integer.parseInt throw.
     */
    public Map<String, Integer> getPerformanceMetricsIntervals(List<PolicyAction> customDestinations){
        Map<String, Integer> result = new HashMap<String, Integer>();
        Map<String, List<PolicyActionParameter>> values = getParameterValues(customDestinations, "customDestinationEvents", CUSTOM_DESTINATION_PERF_METRICS_DATA);
        for (Map.Entry<String, List<PolicyActionParameter>> eachValue : values.entrySet()){
            boolean present = eachValue.getValue().stream().anyMatch(x-> x.getTemplateKey().equals(REPORT_PERFORMANCE_DATA) && x.getValues().contains("true"));
            if (present){
                Optional<PolicyActionParameter> publishInterval = eachValue.getValue().stream().filter(x-> x.getTemplateKey().equals("publishInterval")).findFirst();
                if (publishInterval.isPresent()){
                    int interval = Integer.parseInt(publishInterval.get().getValues().get(0));
                    result.put(eachValue.getKey(), interval);
                }
            }
        }

        return result;
    }
    /**
     * Returns the ids whose templateKey section has a child with a template key exactly equal to
     * key and values containing value. This match is case-sensitive, while the section lookup in
     * getParameterValues ignores case. The ids come in HashMap iteration order, not in the order
     * of the input list.
     */
    private List<String> getEventSpecificDestinations(List<PolicyAction> customDestinations, String templateKey, String key, String value){
        Map<String, List<PolicyActionParameter>> values = getParameterValues(customDestinations, "customDestinationEvents", templateKey);

        List<String> destinationIds = new ArrayList<>();

        for (Map.Entry<String, List<PolicyActionParameter>> eachValue : values.entrySet()){
            boolean present = eachValue.getValue().stream().anyMatch(x-> x.getTemplateKey().equals(key) && x.getValues().contains(value));
            if (present){
                destinationIds.add(eachValue.getKey());
            }
        }

        return destinationIds;
    }

    /**
     * The event-type lookups share the customDestinationEventTypes section and differ only in the
     * eventTypes value they look for: LIFECYCLE, POLICYVIOLATION or ERROR.
     */
    public List<String> getLifeCycleEventDestinations(List<PolicyAction> customDestinations) {
        return getEventSpecificDestinations(customDestinations,CUSTOM_DESTINATION_EVENT_TYPES, EVENT_TYPES, "LIFECYCLE");
    }

    public List<String> getPVEventDestinations(List<PolicyAction> customDestinations) {
        return getEventSpecificDestinations(customDestinations,CUSTOM_DESTINATION_EVENT_TYPES, EVENT_TYPES, "POLICYVIOLATION");
    }

    public List<String> getErrorEventDestinations(List<PolicyAction> customDestinations) {
        return getEventSpecificDestinations(customDestinations,CUSTOM_DESTINATION_EVENT_TYPES, EVENT_TYPES, "ERROR");
    }

    public List<String> getAuditLogEventDestinations(List<PolicyAction> customDestinations, String value) {
        return getEventSpecificDestinations(customDestinations,"customDestinationAuditLogData", "auditLogData", value);
    }

    /**
     * Builds a map from destination id to that destination's section children. If a destination
     * matches more than once, or two destinations share an id, the last match found replaces the
     * earlier one.
     */
    private Map<String, List<PolicyActionParameter>> getParameterValues(List<PolicyAction> customDestinations, String templateKey, String type){
        Map<String, List<PolicyActionParameter>> values = new HashMap<>();
        for(PolicyAction destination: customDestinations){
            List<PolicyActionParameter> parameters = destination.getParameters();

            for(PolicyActionParameter paParameter: parameters){
                getParameterValues(templateKey, type, values, destination, paParameter);
            }
        }

        return values;
    }

    /**
     * Fills values for one top-level parameter. The parameter is skipped unless its template key
     * equals templateKey ignoring case, and a null key counts as no match. Only nested parameters
     * whose key equals type ignoring case are used. A nested section whose children fail
     * CollectionUtils.neitherNullNorEmpty adds no entry for this destination.
     */
    private void getParameterValues(String templateKey, String type, Map<String, List<PolicyActionParameter>> values, PolicyAction destination, PolicyActionParameter paParameter) {
        if (!templateKey.equalsIgnoreCase(paParameter.getTemplateKey())) {
            return;
        }

        List<PolicyActionParameter> parameters1 = paParameter.getParameters();

        for (PolicyActionParameter nestedParameter: parameters1) {
            if (!type.equalsIgnoreCase(nestedParameter.getTemplateKey())){
                continue;
            }

            List<PolicyActionParameter> resultParameters = nestedParameter.getParameters();

            if (CollectionUtils.neitherNullNorEmpty(resultParameters)){
                values.put(destination.getId(), resultParameters);
            }
        }
    }

	/**
	 * This method and each audit-log method below return a list of destination ids rather than a
	 * flag. They list the ids whose customDestinationAuditLogData section has auditLogData values
	 * including the given category name, and return an empty list when none do.
	 */
	public List<String> isAuditlogPromotionManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "PROMOTIONMANAGEMENT");
	}

	public List<String> isAuditlogAPIManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "APIMANAGEMENT");
	}

	public List<String> isAuditlogPolicyManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "POLICYMANAGEMENT");
	}

	public List<String> isAuditlogAliasManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "ALIASMANAGEMENT");
	}

	public List<String> isAuditlogApplicationManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "APPLICATIONMANAGEMENT");
	}

	public List<String> isAuditlogPackageManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "PACKAGEMANAGEMENT");
	}

	public List<String> isAuditlogPlanManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "PLANMANAGEMENT");
	}

	public List<String> isAuditlogApprovalManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "APPROVALMANAGEMENT");
	}

	public List<String> isAuditlogUserManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "USERMANAGEMENT");
	}

	public List<String> isAuditlogGroupManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "GROUPMANAGEMENT");
	}
	
	/**
	 * The access-profile lookup matches the category TEAMMANAGEMENT in auditLogData.
	 */
	public List<String> isAuditlogAccessProfileManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "TEAMMANAGEMENT");
	}

	/**
	 * The runtime-data lookup matches the category ANALYTICSMANAGEMENT.
	 */
	public List<String> isAuditlogRuntimeDataManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "ANALYTICSMANAGEMENT");
	}

	public List<String> isAuditlogAdministrationEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "ADMINISTRATIONMANAGEMENT");
	}

	public List<String> isAuditlogAccessControlListManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "ACCESSCONTROLLISTMANAGEMENT");
	}

	public List<String> isAuditlogRuleManagementEventPublished(List<PolicyAction> customDestinations) {
		return getAuditLogEventDestinations(customDestinations, "RULEMANAGEMENT");
	}
	
}

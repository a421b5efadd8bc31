package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The constructor throws, so even reflective instantiation fails.
 */
public final class ConvertorHelper {
    private ConvertorHelper() {
        throw new IllegalStateException("Utility class");
    }

	public static List<String> getPolicyParameterValue(String id, List<PolicyActionParameter> params) {
        // Searches the top level only. Returns the first parameter's values, or null if the list
        // is null or nothing matches.
        if(params != null) {
			for (PolicyActionParameter parameter : params) {
				if (parameter.getTemplateKey().equals(id)) {
					return parameter.getValues();
				}
			}
		}
        return null;
    }

    /**
     * Top-level search only. Returns null for a null list or when there is no match.
     */
    public static PolicyActionParameter getPolicyParameterByID(String id, List<PolicyActionParameter> allParams) {
        if(allParams == null) {
            return null;
        }
        for (PolicyActionParameter parameter : allParams) {
            if (parameter.getTemplateKey().equals(id)) {
                return parameter;
            }
        }
        return null;
    }
    
    /**
     * Gets single parameter from parameter list at root level and when not present it will get from nested level.
     * @param id
     * @param allParams
     * @return
     */
    public static PolicyActionParameter getPolicyParameterByIDAtAllLevels(String id, List<PolicyActionParameter> allParams) {
        
        // allParams must not be null, because it is iterated without a check. An exact key at one
        // level is tested before descending into that parameter's children.
        PolicyActionParameter policyActionParameter = null;
        for (PolicyActionParameter parameter : allParams) {
            if (parameter.getTemplateKey().equals(id)) {
                policyActionParameter = parameter;
                break;
            }
            // only process parameters containing nested levels.
            if(parameter.getParameters() == null || parameter.getParameters().isEmpty()){
                continue;
            }
            
            policyActionParameter = getPolicyParameterByIDAtAllLevels(id, parameter.getParameters());
            if(policyActionParameter != null){
                break;
            }
        }
        return policyActionParameter;
    }
    
    /**
     * Gets all parameters including complete tree.
     * @param templateId
     * @param allParams
     * @return
     */
    public static List<PolicyActionParameter> getAllPolicyParametersByID(String templateId, List<PolicyActionParameter> allParams) {

        List<PolicyActionParameter> returnList = new ArrayList<>();
        getAllPolicyParametersByID(templateId, allParams, returnList);
        return returnList;
    }

    /**
     * Adds every match at any depth in pre-order. A matching parameter's children are still
     * searched, so nested matches are added after their parent.
     */
    private static void getAllPolicyParametersByID(String templateId, List<PolicyActionParameter> allParams, List<PolicyActionParameter> resultList){
        if(allParams != null) {
            for (PolicyActionParameter parameter : allParams) {
                if (parameter.getTemplateKey().equals(templateId)) {
                    resultList.add(parameter);
                }
                List<PolicyActionParameter> subParameters = parameter.getParameters();
                if(subParameters != null){
                    getAllPolicyParametersByID(templateId, subParameters, resultList);
                }
            }
        }
    }


    /**
     * Return parameters value from {@link PolicyActionParameter}s collection parameters and place it in map.
     *
     * @param policyParameters collection of parameters.
     * @param map {@link Map} object to put key and corresponding parameter value.
     */
    public static void getParameterValuesFromCollection(List<PolicyActionParameter> policyParameters,
														Map<String, String> map) {
        for(PolicyActionParameter param : policyParameters) {
            getParameterValues(param, map);
        }
    }

    /**
     * Iterate over input policyActionParam object and recursively add key values pair in map
     *
     * @param policyActionParam policyActionParam to use find parameter values from.
     * @param map map to add keys and values in.
     */
    public static void getParameterValues(PolicyActionParameter policyActionParam, Map<String, String> map) {
        // Only leaves are written, keyed by template key, and a parent with children contributes
        // none of its own values. A later leaf with the same key overwrites an earlier one.
        if(policyActionParam.getParameters() != null && !policyActionParam.getParameters().isEmpty()) {
            List<PolicyActionParameter> children = policyActionParam.getParameters();
            for(PolicyActionParameter child : children) {
                getParameterValues(child, map);
            }
        } else {
            String value = getValue(policyActionParam.getValues());
            map.put(policyActionParam.getTemplateKey(), value);
        }
    }

    /**
     * Returns the first string of the list.
     *
     * @param value - list of string values.
     * @return first value, or an empty string if the list is empty.
     */
    public static String getValue(List<String> value) {
        // The list must be non-null. Only the first value is kept.
        if(value.isEmpty()) {
            return "";
        }
        return value.get(0);
    }

    /**
     * Clones {@link List} of {@link PolicyActionParameter}s and returns it.
     *
     * @param params - list of PolicyActionParameter to be cloned
     * @return list of cloned parameters
     */
    public static List<PolicyActionParameter> clone(List<PolicyActionParameter> params) {
        // A parameter that fails to clone is left out, so the result can be shorter than the
        // input.
        List<PolicyActionParameter> result = new ArrayList<>();
        for(PolicyActionParameter param : params) {
            try {
                result.add(param.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns a new instance of {@link PolicyActionParameter} with {@link PolicyActionParameter#getTemplateKey()}
     *      field set to templateKey.
     * @param templateKey templateKey to be set.
     * @param values of the {@link PolicyActionParameter}.
     * @return object of PolicyActionParameter
     */
    public static PolicyActionParameter createPolicyActionParameterFromTemplateKey(String templateKey,
																				   List<String> values) {
        PolicyActionParameter parameter = new PolicyActionParameter();
        parameter.setTemplateKey(templateKey);
        parameter.setValues(values);
        return parameter;
    }

    public static PolicyActionParameter getPolicyParameter(String templateId,
														   List<PolicyActionParameter> parameters) {
        if(parameters != null) {
			for (PolicyActionParameter parameter : parameters) {
				if (parameter.getTemplateKey().equals(templateId)) {
					return parameter;
				}
				// Null children end the recursion, because the call returns null for a null list.
				PolicyActionParameter subParameter = getPolicyParameter(
						templateId, parameter.getParameters());
				if (subParameter != null) {
					return subParameter;
				}
			}
		}
        return null;
    }

    /**
     * Searches only the parameter's descendants, not the parameter itself. Returns "" when the
     * match has no values, and null when the parameter is null or nothing is found.
     */
    public static String getValueFromPolicyActionParameter(PolicyActionParameter parameter, String key) {
        if(parameter != null) {
			PolicyActionParameter policyParameter = getPolicyParameter(
					key, parameter.getParameters());
			if (policyParameter != null) {
				return getValue(policyParameter.getValues());
			}
		}
        return null;
    }
}

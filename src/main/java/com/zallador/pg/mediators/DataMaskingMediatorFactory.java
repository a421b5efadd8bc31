/*
 * Builds a DataMaskingMediator from a policy action by walking its top-level parameters by
 * template key, setting the consumer list, one masker per masking style and two boolean flags. A
 * VariableCheck shared across all criteria records whether any action or mask value contains "${",
 * which makes the mediator resolve variables for each message. Criteria come from nested
 * "maskingCriteria" parameters whose children are looked up by id through ConvertorHelper.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.MaskingCriteria;
import com.zallador.apigateway.api.model.MaskingType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.Variables;
import com.zallador.pg.content.identification.PayloadIdentifierTypes;
import com.zallador.pg.mediators.factory.PolicyActionMediatorFactory;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.synapse.Mediator;

public class DataMaskingMediatorFactory extends PolicyActionMediatorFactory {

    @Override
    public Mediator createMediator(PolicyAction action) {

        DataMaskingMediator mediator = new DataMaskingMediator();
        Variables.VariableCheck variableCheck = new Variables.VariableCheck();
        List<PolicyActionParameter> params = action.getParameters();
        mediator.setTemplateKey(action.getTemplateKey());

        // Parameters are matched independently, so unknown keys are ignored and a repeated key
        // overwrites what an earlier one set.
        for (PolicyActionParameter param : params) {

            if ("consumerIdsOptional".equals(param.getTemplateKey())){
               mediator.setConsumers(param.getValues());
            }

            if ("xpathMasking".equals(param.getTemplateKey())) {
                PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.XPATH.toString(),
                        extractMaskingCriteria(param, variableCheck));
                masker.setNsMap(extractNameSpaces(param));
                // Only XPath maskers carry namespace prefixes, which are taken from the
                // parameter's namespace children.
                mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.XPATH.toString(), masker);

            }

            if ("jpathMasking".equals(param.getTemplateKey())) {
                PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.JSONPATH.toString(),
                        extractMaskingCriteria(param, variableCheck));
                mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.JSONPATH.toString(), masker);

            }
            if ("regexMasking".equals(param.getTemplateKey())) {
                PayloadMasker masker = new PayloadMasker(PayloadIdentifierTypes.REGEX.toString(),
                        extractMaskingCriteria(param, variableCheck));
                mediator.getPayloadMaskerMap().put(PayloadIdentifierTypes.REGEX.toString(), masker);

            }
            if ("sameForTransactionalLogging".equals(param.getTemplateKey())) {

                // Only the first value counts: "TRUE" or "true" enables the flag, and any other
                // text, such as "yes", disables it.
                mediator.setApplyForTransactionalLog("true".equalsIgnoreCase(param.getValues().get(0)));

            }

            if ("applyForPayload".equals(param.getTemplateKey())) {

                mediator.setApplyForPayload("true".equalsIgnoreCase(param.getValues().get(0)));
            }

            // Called for every parameter; because this code only ever sets the check to true, the
            // last call reflects whether any criterion so far used "${".
            mediator.setResolveVariable(variableCheck.isResolveVariable());

        }

        return mediator;

    }

    /**
     * Only children keyed "maskingCriteria" become criteria, and they keep the parameter order.
     */
    private List<MaskingCriteria> extractMaskingCriteria(PolicyActionParameter parameter, Variables.VariableCheck variableCheck) {
        List<MaskingCriteria> maskingCriteriaList = new ArrayList<MaskingCriteria>();

        for (PolicyActionParameter param : parameter.getParameters()) {

            if ("maskingCriteria".equals(param.getTemplateKey())) {

                MaskingCriteria criteria = new MaskingCriteria();
                String action = ConvertorHelper.getPolicyParameterByID("action", param.getParameters()).getValues()
                        .get(0);
                if (!variableCheck.isResolveVariable() && action.contains("${")) {
                    variableCheck.setResolveVariable(true);
                }
                criteria.setAction(action);
                // MaskingType.valueOf throws IllegalArgumentException for a name that is not an
                // enum constant, which aborts mediator creation.
                MaskingType maskingType = MaskingType.valueOf(
                        ConvertorHelper.getPolicyParameterByID("maskingType", param.getParameters()).getValues()
                                .get(0));
                criteria.setMaskingType(maskingType);
                // Filter criteria get no mask value at all, so theirs stays unset.
                if (maskingType != MaskingType.filter) {

                    // A non-filter criterion without a maskValue child masks with the empty
                    // string.
                    if (ConvertorHelper.getPolicyParameterByID("maskValue", param.getParameters()) == null) {
                        criteria.setMaskValue("");
                    } else {
                        String maskValue = ConvertorHelper.getPolicyParameterByID("maskValue", param.getParameters())
                                .getValues().get(0);
                        if (!variableCheck.isResolveVariable() && maskValue.contains("${")) {
                            variableCheck.setResolveVariable(true);
                        }
                        criteria.setMaskValue(maskValue);
                    }

                }

                maskingCriteriaList.add(criteria);

            }

        }

        return maskingCriteriaList;
    }

    /**
     * Maps each namespace child's prefix to its uri; a repeated prefix keeps the last uri.
     */
    private Map<String, String> extractNameSpaces(PolicyActionParameter parameter) {

        Map<String, String> nsMap = new HashMap<String, String>();
        for (PolicyActionParameter param : parameter.getParameters()) {

            if ("namespace".equals(param.getTemplateKey())) {

                String prefix = ConvertorHelper.getPolicyParameterByID("prefix", param.getParameters()).getValues().get(0);

                String uri = ConvertorHelper.getPolicyParameterByID("uri", param.getParameters()).getValues().get(0);

                nsMap.put(prefix, uri);

            }

        }
        return nsMap;
    }

}
